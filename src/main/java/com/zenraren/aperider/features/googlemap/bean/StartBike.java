/*
 * Ride progress after starting: distance, duration, calories, amount, area flag and lock status,
 * all held as strings. It has the same shape as RunBikeState, except that it carries an amount
 * instead of the nested bike.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 骑行中（30005 type 1 的 data）
 */
public class StartBike {
    private String distance; // 米
    private String duration;
    private String calorie;
    private String amount;
    private String out_area; // "0" 区域内 "1" 超出 "2" 禁区
    private String status;   // "0" 锁已停止骑行

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getCalorie() {
        return calorie;
    }

    public String getAmount() {
        return amount;
    }

    public String getOut_area() {
        return out_area;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints every field for logging.
        return "StartBike{distance=" + distance + ",duration=" + duration + ",calorie=" + calorie
                + ",amount=" + amount + ",out_area=" + out_area + ",status=" + status + "}";
    }
}
