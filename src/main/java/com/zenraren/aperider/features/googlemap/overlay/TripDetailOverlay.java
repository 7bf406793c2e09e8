/*
 * Draws a finished trip on a Google map as a blue polyline with start and end markers, and can
 * animate the camera to fit it. Callers pass the points to setPoints, then call addToMap, which
 * fills both the polyline options and a bounds builder. zoomToSpan reads that builder, so it only
 * has a span to fit after addToMap has run on a non-empty list. removeFromMap takes the polyline
 * and both markers off the map again.
 */
package com.zenraren.aperider.features.googlemap.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenraren.aperider.R;

import java.util.List;

/**
 * 行程地图
 *
 */
public class TripDetailOverlay {

    private Polyline mPolyline;
    private List<LatLng> points;
    private PolylineOptions mPolylineOptions;
    private Marker startMarker;
    private Marker endMarker;
    private GoogleMap aMap;
    private LatLngBounds.Builder builder;

    public TripDetailOverlay(GoogleMap amap) {
        aMap = amap;
        builder = new LatLngBounds.Builder();
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
        // A fresh builder keeps the bounds of a previous trip from widening the span of the new
        // one.
        builder = new LatLngBounds.Builder();
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
        }
        if (startMarker != null) {
            startMarker.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
    }

    private BitmapDescriptor getStartBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.bike_start);
    }

    private BitmapDescriptor getEndBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.bike_end);
    }

    public void addToMap() {
        initPolylineOptions();
        // With no points nothing is drawn and the builder stays empty, so a later zoomToSpan has
        // nothing to fit.
        if (points.size() == 0) {
            return;
        }
        startMarker = aMap.addMarker(new MarkerOptions()
                .icon(getStartBitmap())
                .position(points.get(0)));

        for (LatLng point : points) {
            mPolylineOptions.add(point);
            builder.include(point);
        }
        // For a one-point trip the end marker sits on the same spot as the start marker.
        endMarker = aMap.addMarker(new MarkerOptions()
                .icon(getEndBitmap())
                .position(points.get(points.size() - 1)));
        addPolyLine(mPolylineOptions);
    }

    public void addPolyLine(PolylineOptions options) {
        if (options == null) {
            return;
        }
        mPolyline = aMap.addPolyline(options);
    }

    public void zoomToSpan() {
        if (aMap == null) {
            return;
        }
        // build() throws IllegalStateException when no point was included, as after an empty list;
        // the catch turns that case into a no-op with a stack trace.
        try {
            LatLngBounds bounds = getLatLngBounds();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LatLngBounds getLatLngBounds() {
        return builder.build();
    }

    private void initPolylineOptions() {
        mPolylineOptions = null;

        mPolylineOptions = new PolylineOptions();
        mPolylineOptions.color(getRouteColor()).width(getRouteWidth());
    }

    public int getRouteColor() {
        return Color.parseColor("#0092E4");
    }

    public float getRouteWidth() {
        return 18f;
    }
}
