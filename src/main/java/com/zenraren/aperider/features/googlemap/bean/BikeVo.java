/*
 * Holds a bike's position, number and price, with the coordinates kept as strings. It is
 * Serializable, so it can be placed in an Intent or Bundle extra.
 */
package com.zenraren.aperider.features.googlemap.bean;

import java.io.Serializable;

/**
 * 单车信息（30006 预约中/骑行中的 bikeVo）
 */
public class BikeVo implements Serializable {
    private String gLat;
    private String gLng;
    private String number;
    private String price;

    public String getgLat() {
        return gLat;
    }

    public String getgLng() {
        return gLng;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // RunBikeState.toString uses this to print its nested bike.
        return "BikeVo{gLat=" + gLat + ",gLng=" + gLng + ",number=" + number + ",price=" + price + "}";
    }
}
