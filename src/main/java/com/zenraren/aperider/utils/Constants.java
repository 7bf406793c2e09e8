/*
 * Shared constants; at present it holds only the bike display-type enum.
 */
package com.zenraren.aperider.utils;

public class Constants {
    /**
     * 地图上单车的显示类型：普通、幽灵车、低电量
     */
    public enum BIKE_TYPE {
        DEFAULT,
        GHOST,
        LOW_BATTERY
    }
}
