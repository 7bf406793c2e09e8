package com.zenraren.aperider.features.googlemap.bean;

import com.zenraren.aperider.features.personal.bean.DealDetailsBean;

/**
 * 骑行结束（30005 type 2、30018 type 2 的 data）
 */
public class EndBike extends DealDetailsBean {
}
