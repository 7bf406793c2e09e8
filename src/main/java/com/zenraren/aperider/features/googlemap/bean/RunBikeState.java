/*
 * Live ride state: the bike, distance, duration, calories, area flag and lock status, all held as
 * strings. Numeric text must be parsed before any arithmetic, and flags must be compared with
 * string equals.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 骑行中（30006 type 2 的 data）
 */
public class RunBikeState {
    private BikeVo bikeVo;
    private String distance; // 米
    private String duration;
    private String calorie;
    private String out_area; // "0" 区域内 "1" 超出 "2" 禁区
    private String status;   // "0" 锁已停止骑行

    public BikeVo getBikeVo() {
        return bikeVo;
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

    public String getOut_area() {
        return out_area;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Includes the bike through BikeVo.toString, or prints null when it is absent.
        return "RunBikeState{bikeVo=" + bikeVo + ",distance=" + distance + ",duration=" + duration
                + ",calorie=" + calorie + ",out_area=" + out_area + ",status=" + status + "}";
    }
}
