/*
 * Read-only coupon record: expiry, used flag and a nested CouponVo with name, type and value, all
 * strings. It must stay Serializable because DealDetailsBean embeds it as couponVo.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 我的优惠券（20009 的一项），也是行程里的 couponVo
 */
public class MyRewardsBean implements Serializable {
    private String end_time; // 有效期，秒
    private String used;     // "1" 已使用
    private CouponVo couponVo;

    public String getEnd_time() {
        return end_time;
    }

    public String getUsed() {
        return used;
    }

    public CouponVo getCouponVo() {
        return couponVo;
    }

    /**
     * Static nested and Serializable, so it travels inside its parent when the parent is
     * serialized.
     */
    public static class CouponVo implements Serializable {
        private String name;
        private String type;  // "1" 折扣 "2" 金额 "3"/"4" 免费骑行
        private String value;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Leaves couponVo out of the text, so nothing of the nested coupon shows.
     */
    @Override
    public String toString() {
        return "MyRewardsBean{end_time=" + end_time + ",used=" + used + "}";
    }
}
