// Stand-in for android-maps-utils' ClusterRenderer (served only with play-services-maps, which is not).
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    /** Draws the given clusters in place of the ones drawn before. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The item whose own marker this is, or null. */
    T getClusterItem(Marker marker);
}
