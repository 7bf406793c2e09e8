// Stand-in for android-maps-utils' ClusterItem (served only with play-services-maps, which is not).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    /** The marker's title; none unless the item gives one. */
    default String getTitle() {
        return null;
    }

    default String getSnippet() {
        return null;
    }
}
