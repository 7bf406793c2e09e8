/*
 * Groups the areas from one request with a redBike flag; both fields can be changed through
 * setters.
 */
package com.zenraren.aperider.features.googlemap.bean;

import java.util.List;

/**
 * 一次请求得到的区域列表
 */
public class StopArea {
    private List<StopAreaBean> list;
    private boolean redBike;

    public List<StopAreaBean> getList() {
        return list;
    }

    public void setList(List<StopAreaBean> list) {
        this.list = list;
    }

    public boolean isRedBike() {
        return redBike;
    }

    public void setRedBike(boolean redBike) {
        this.redBike = redBike;
    }
}
