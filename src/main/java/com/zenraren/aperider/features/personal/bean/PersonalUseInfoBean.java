/*
 * Read-only ride totals of distance, duration and calorie, kept as the strings received; toString
 * prints all three, with a missing one shown as null.
 */
package com.zenraren.aperider.features.personal.bean;

/**
 * 骑行数据 (20001 的 useInfo)
 */
public class PersonalUseInfoBean {
    private String distance;
    private String duration;
    private String calorie;

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getCalorie() {
        return calorie;
    }

    @Override
    public String toString() {
        return "PersonalUseInfoBean{" +
                "distance=" + distance + "," +
                "duration=" + duration + "," +
                "calorie=" + calorie +
                "}";
    }
}
