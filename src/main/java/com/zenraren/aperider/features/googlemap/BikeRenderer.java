/*
 * Draws every single-bike marker with one icon chosen from the renderer-wide bikeType: ghost, low
 * battery, or the plain bike icon. The type is not stored per item. setBikeType must therefore be
 * called before items are rendered for the change to show.
 */
package com.zenraren.aperider.features.googlemap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseRenderer;
import com.zenraren.aperider.utils.Constants;

/**
 * 单车图标：普通、幽灵车、低电量各用一种图标
 */
public class BikeRenderer extends BaseRenderer<MyItem> {

    private Constants.BIKE_TYPE bikeType = Constants.BIKE_TYPE.DEFAULT;

    public BikeRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    public void setBikeType(Constants.BIKE_TYPE bikeType) {
        this.bikeType = bikeType;
    }

    @Override
    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        // The icon is set after the base class has prepared the options, so it replaces any icon
        // set there.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(getIcon(bikeType)));
    }

    static int getIcon(Constants.BIKE_TYPE bikeType) {
        switch (bikeType) {
            case GHOST:
                return R.drawable.marker_bike_ghost;
            case LOW_BATTERY:
                return R.drawable.marker_bike_low_battery;
            // DEFAULT and any other type fall back to the plain bike icon.
            default:
                return R.drawable.marker_bike;
        }
    }
}
