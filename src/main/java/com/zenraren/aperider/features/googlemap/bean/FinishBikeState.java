package com.zenraren.aperider.features.googlemap.bean;

import com.zenraren.aperider.features.personal.bean.DealDetailsBean;

/**
 * 骑行结束状态（30006 type 3 的 data）
 */
public class FinishBikeState extends DealDetailsBean {
}
