/*
 * One vertex, with coordinates kept as strings. StopAreaBean.getPosition parses them with
 * Double.parseDouble, so each must be a decimal number.
 */
package com.zenraren.aperider.features.googlemap.bean;

/**
 * 区域的一个顶点
 */
public class LatLngBean {
    private String latitude;
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
