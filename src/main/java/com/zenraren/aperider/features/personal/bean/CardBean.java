package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 卡列表项 (20008 的 cardList)
 */
public class CardBean implements Serializable {
}
