// Stand-in for android-maps-utils' ClusterManager (served only with play-services-maps, which is not). Plain
// clustering: cluster() groups the items that fall in one square of about 100 dp at the camera's zoom and hands the
// groups to the renderer, which puts a marker per item or per cluster on the map; the camera-idle listener re-clusters;
// a click on an item's marker reaches the item-click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private static final double GRID_DP = 100;

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    /** The old renderer's markers go; the new renderer draws the items at once. */
    public void setRenderer(ClusterRenderer<T> renderer) {
        markers.clear();
        clusterMarkers.clear();
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Runs synchronously on the calling thread here, while android-maps-utils clusters in a
     * background task and renders afterwards.
     */
    public void cluster() {
        double cell = GRID_DP / (256 * Math.pow(2, map.getCameraPosition().zoom));
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = (p.longitude + 180) / 360;
            double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            // Fixed grid cells split close items that straddle a cell edge; the library's default
            // algorithm instead gathers the items within a square centred on each one.
            String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> group : groups.values()) {
            clusters.add(new ItemGroup<>(group));
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
    }

    private static final class ItemGroup<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        ItemGroup(List<T> items) {
            this.items = items;
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            // Mean of the items' positions here; the library's default algorithm places each
            // cluster at the item it grew from.
            position = new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
