// Stand-in for Google Maps' Polygon (play-services-maps is not served): keeps its options and removes itself from its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Polygon {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String id = "pg" + NEXT_ID.getAndIncrement();
    private final Collection<Polygon> owner;
    private final List<LatLng> points;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private boolean visible = true;

    /** Made by GoogleMap.addPolygon; {@code owner} is the map's list of polygons. */
    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
