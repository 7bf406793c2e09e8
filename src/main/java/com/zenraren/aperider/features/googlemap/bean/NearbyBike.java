/*
 * One nearby bike from a list response, with coordinates as doubles, unlike the strings in BikeVo.
 * bid is a string here while MyItem stores an int, so copying it across needs a conversion.
 * redpackRuleVo is kept as a plain Object.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 附近单车（30001/30023/30024 的 data 元素）
 */
public class NearbyBike {
    private double gLat;
    private double gLng;
    private String number;
    private String price;
    private String bid;
    private Object redpackRuleVo; // 红包规则
    private String readpack;
    private String typeCount;

    public double getgLat() {
        return gLat;
    }

    public double getgLng() {
        return gLng;
    }

    public String getNumber() {
        return number;
    }

    public String getPrice() {
        return price;
    }

    public String getBid() {
        return bid;
    }

    public Object getRedpackRuleVo() {
        return redpackRuleVo;
    }

    public String getReadpack() {
        return readpack;
    }

    public String getTypeCount() {
        return typeCount;
    }
}
