/*
 * Gives each area marker an icon and a title according to the area's type: "2" is forbidden, "3"
 * is reward, and anything else is parking. Titles are read from string resources through the
 * context kept here.
 */
package com.zenraren.aperider.features.googlemap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseRenderer;
import com.zenraren.aperider.features.googlemap.bean.StopAreaBean;

/**
 * 区域中心的图标与名称：停车区、禁区、红包区
 */
public class MyParkingRenderer extends BaseRenderer<StopAreaBean> {

    /**
     * Kept separately so the title strings can be resolved.
     */
    private final Context context;

    public MyParkingRenderer(Context context, GoogleMap map, ClusterManager<StopAreaBean> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopAreaBean item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        // equals is called on the literal, so a null type does not throw and falls through to the
        // parking branch.
        if ("2".equals(item.getType())) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_area_forbidden))
                    .title(context.getString(R.string.map_area_forbidden));
        } else if ("3".equals(item.getType())) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_area_reward))
                    .title(context.getString(R.string.map_area_reward));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_parking))
                    .title(context.getString(R.string.map_area_parking));
        }
    }
}
