/*
 * One row of the trip list: date, status and amount, plus a nested BikeUseVo with bike number,
 * duration, distance and calorie. Unlike DealDetailsBean it is not Serializable, so it cannot go
 * into an Intent as a Serializable extra.
 */
package com.zenraren.aperider.features.personal.bean;

/**
 * 我的行程列表（30008）的一项
 */
public class MyTripBean {
    private String date;
    private String status;
    private String amount;
    private BikeUseVo bikeUseVo;

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getAmount() {
        return amount;
    }

    public BikeUseVo getBikeUseVo() {
        return bikeUseVo;
    }

    /**
     * A separate, smaller type from DealDetailsBean.BikeUseVo: it adds an id but has no times,
     * track or coordinates.
     */
    public static class BikeUseVo {
        private String id;
        private String number;
        private String duration;
        private String distance;
        private String calorie;

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getDuration() {
            return duration;
        }

        public String getDistance() {
            return distance;
        }

        public String getCalorie() {
            return calorie;
        }
    }
}
