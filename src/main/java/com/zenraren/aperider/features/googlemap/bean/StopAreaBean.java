/*
 * One parking, forbidden or reward area, given as a list of vertices and placed on the map at
 * their plain average. Title and snippet are null; MyParkingRenderer sets the marker title.
 */
package com.zenraren.aperider.features.googlemap.bean;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

/**
 * 停车区 / 禁区 / 红包区（30014 的 data 元素），以区域中心作为地图上的点
 */
public class StopAreaBean implements ClusterItem {
    private String id;
    private String detail;
    private String type; // "1" 停车区 "2" 禁区 "3" 红包区
    private List<LatLngBean> latLngs;
    /**
     * transient, so Gson and Java serialization both skip it; its value changes only through
     * setRed.
     */
    private transient boolean red;

    public String getId() {
        return id;
    }

    public String getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }

    public List<LatLngBean> getLatLngs() {
        return latLngs;
    }

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }

    @Override
    public LatLng getPosition() {
        // Arithmetic mean of the vertices, for example (0,0), (2,0), (2,2) and (0,2) give (1,1).
        // It needs at least one vertex, because with none both sums become 0/0, which is NaN. The
        // mean is recomputed on every call.
        double lat = 0;
        double lng = 0;
        for (LatLngBean bean : latLngs) {
            lat += Double.parseDouble(bean.getLatitude());
            lng += Double.parseDouble(bean.getLongitude());
        }
        return new LatLng(lat / latLngs.size(), lng / latLngs.size());
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
