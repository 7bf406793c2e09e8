// Stand-in for android-maps-utils' DefaultClusterRenderer (served only with play-services-maps, which is not): puts
// one marker per cluster (more than MIN_CLUSTER_SIZE items) or per item on the map, through the hooks subclasses
// override, and remembers which marker shows which item.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final List<Marker> clusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : markerItems.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clusterMarkers) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemMarkers.clear();
        markerItems.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterManager.getClusterMarkerCollection().addMarker(options);
                clusterMarkers.add(marker);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = clusterManager.getMarkerCollection().addMarker(options);
                    itemMarkers.put(item, marker);
                    markerItems.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    @Override
    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    /** The marker that shows this item on its own, or null (not drawn, or inside a cluster). */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    /** The size shown on a cluster: exact below 10, else the largest of 10, 20, 50, … not above it. */
    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size < BUCKETS[0]) {
            return size;
        }
        int bucket = BUCKETS[0];
        for (int b : BUCKETS) {
            if (size >= b) {
                bucket = b;
            }
        }
        return bucket;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle());
    }

    /** No art here: the cluster marker's title carries its bucket ("10+"). */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        int bucket = getBucket(cluster);
        markerOptions.title(bucket < cluster.getSize() ? bucket + "+" : String.valueOf(bucket));
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
