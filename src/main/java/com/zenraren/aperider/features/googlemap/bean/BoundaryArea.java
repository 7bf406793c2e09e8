/*
 * A Serializable holder of the city boundary string, read through a getter named after the field.
 */
package com.zenraren.aperider.features.googlemap.bean;

import java.io.Serializable;

/**
 * 城市运营边界（cityVo），area_detail 为 Google 编码折线
 */
public class BoundaryArea implements Serializable {
    private String area_detail;

    public String getArea_detail() {
        return area_detail;
    }
}
