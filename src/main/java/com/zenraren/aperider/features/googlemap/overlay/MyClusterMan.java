/*
 * Cluster manager that, each time the map camera stops moving, broadcasts the new camera centre
 * before letting the clustering library recluster. It also lets callers switch the bike marker
 * style on its renderer. Receivers listen for the "map_move_end" action and read the "Latitude"
 * and "Longitude" double extras.
 */
package com.zenraren.aperider.features.googlemap.overlay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.zenraren.aperider.features.googlemap.BikeRenderer;
import com.zenraren.aperider.utils.Constants;

public class MyClusterMan<T extends ClusterItem> extends ClusterManager {

    private static final String TAG = "---MyClusterMan---";

    private Context context;
    private GoogleMap myMap;

    public MyClusterMan(Context context, GoogleMap map) {
        super(context, map);
        this.context = context;
        myMap = map;
    }

    public MyClusterMan(Context context, GoogleMap map, MarkerManager markerManager) {
        super(context, map, markerManager);
        this.context = context;
        myMap = map;
    }

    @Override
    public void onCameraIdle() {
        // Reads the position from the map given at construction, so the broadcast reports the
        // centre where the camera came to rest.
        CameraPosition cameraPosition = myMap.getCameraPosition();
        Log.i(TAG, "-------------onCameraChangeFinish:  地图移动结束");
        Intent intent = new Intent();
        intent.setAction("map_move_end");
        intent.putExtra("Latitude", cameraPosition.target.latitude);
        intent.putExtra("Longitude", cameraPosition.target.longitude);
        context.sendBroadcast(intent);
        Log.i(TAG, "-------------onCameraChangeFinish:  发了广播");
        // Calling the superclass last keeps the library's reclustering on idle; without it,
        // clusters would stay stale after pans and zooms.
        super.onCameraIdle();
    }

    /**
     * Only a BikeRenderer understands bike types; with any other renderer this call does nothing,
     * so the renderer must be set before calling it.
     */
    public void setBikeClusterRenderer(Constants.BIKE_TYPE bike_type) {
        // set styling parameters
        if (getRenderer() instanceof BikeRenderer) {
            BikeRenderer tmpRender = (BikeRenderer) getRenderer();
            switch (bike_type) {
                case LOW_BATTERY:
                    tmpRender.setBikeType(Constants.BIKE_TYPE.LOW_BATTERY);
                    break;
                case GHOST:
                    tmpRender.setBikeType(Constants.BIKE_TYPE.GHOST);
                    break;
                case DEFAULT:
                    tmpRender.setBikeType(Constants.BIKE_TYPE.DEFAULT);
                    break;
            }
        }
    }
}
