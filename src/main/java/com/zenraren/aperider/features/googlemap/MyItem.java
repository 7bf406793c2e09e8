/*
 * Represents one bike as a clustering item. The position is fixed at construction, and the number
 * and price are reported as the item's title and snippet. All other fields are filled through
 * setters after construction.
 */
package com.zenraren.aperider.features.googlemap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * 地图上的一辆单车
 */
public class MyItem implements ClusterItem {
    /**
     * Final, so a bike at a new position needs a new MyItem.
     */
    private final LatLng mPosition;
    private String number;
    private String price;
    private int bid;
    private Object redpackRuleVo;
    private String readpack;
    private String typeCount;

    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return number;
    }

    @Override
    public String getSnippet() {
        return price;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public void setRedpackRuleVo(Object redpackRuleVo) {
        this.redpackRuleVo = redpackRuleVo;
    }

    public void setReadpack(String readpack) {
        this.readpack = readpack;
    }

    public void setTypeCount(String typeCount) {
        this.typeCount = typeCount;
    }
}
