/*
 * Read-only model of a trip's deal: a TradeVo with amount, payment status and payment-way text,
 * wrapping a BikeUseVo with the ride's number, times, distance, track and start and end
 * coordinates, plus the coupon used, reusing MyRewardsBean. Every value stays a string as
 * received, so callers parse numbers and times themselves. The outer class and both nested types
 * implement Serializable, so the whole tree can be put into an Intent or Bundle as one extra.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 行程详情（30015 的 data）；骑行结束的 FinishBikeState、EndBike 也是这个结构
 */
public class DealDetailsBean implements Serializable {
    private TradeVo tradeVo;
    private MyRewardsBean couponVo;

    public TradeVo getTradeVo() {
        return tradeVo;
    }

    public MyRewardsBean getCouponVo() {
        return couponVo;
    }

    /**
     * Static nested so it can be created and deserialized without an outer DealDetailsBean
     * instance.
     */
    public static class TradeVo implements Serializable {
        private String amount;
        private String status; // "0" 未支付
        private String wayStr;
        private BikeUseVo bikeUseVo;

        public String getAmount() {
            return amount;
        }

        public String getStatus() {
            return status;
        }

        public String getWayStr() {
            return wayStr;
        }

        public BikeUseVo getBikeUseVo() {
            return bikeUseVo;
        }
    }

    /**
     * Must stay Serializable, like every object reachable from DealDetailsBean, or serializing the
     * parent throws NotSerializableException.
     */
    public static class BikeUseVo implements Serializable {
        private String number;
        private String startTime; // 秒
        private String endTime;   // 秒
        private String distance;  // 米
        private String duration;
        private String calorie;
        private String orbit;     // 轨迹，Google 编码折线
        private String startLat;
        private String startLng;
        private String endLat;
        private String endLng;

        public String getNumber() {
            return number;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getDistance() {
            return distance;
        }

        public String getDuration() {
            return duration;
        }

        public String getCalorie() {
            return calorie;
        }

        public String getOrbit() {
            return orbit;
        }

        public String getStartLat() {
            return startLat;
        }

        public String getStartLng() {
            return startLng;
        }

        public String getEndLat() {
            return endLat;
        }

        public String getEndLng() {
            return endLng;
        }
    }

    @Override
    public String toString() {
        // Null-safe summary: number prints null when tradeVo or its bikeUseVo is missing, amount
        // prints null when tradeVo is missing; getClass keeps a subclass's own name.
        return getClass().getSimpleName() + "{number=" + (tradeVo == null || tradeVo.bikeUseVo == null ? null : tradeVo.bikeUseVo.number)
                + ",amount=" + (tradeVo == null ? null : tradeVo.amount) + "}";
    }
}
