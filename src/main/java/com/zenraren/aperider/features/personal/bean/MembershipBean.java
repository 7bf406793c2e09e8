package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 会员信息 (user/balance 的 memberships)
 */
public class MembershipBean implements Serializable {
}
