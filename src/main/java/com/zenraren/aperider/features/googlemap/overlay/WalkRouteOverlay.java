/*
 * Draws one walking route as a green polyline on a Google map and frames the camera on it. The
 * line comes from the route's point list, but the camera bounds come only from its stored
 * northeast and southwest corners. A route must therefore be set before addToMap, zoomToSpan or
 * getLatLngBounds is called.
 */
package com.zenraren.aperider.features.googlemap.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenraren.aperider.features.googlemap.Route;

/**
 * 用于显示一条步行路径的类
 *  
 *
 */
public class WalkRouteOverlay{
	private Route route;
	private GoogleMap aMap;
	private Polyline mPolyline;
	private PolylineOptions mPolylineOptions;

	public WalkRouteOverlay(GoogleMap amap) {
		aMap = amap;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void removeFromMap() {
		if (mPolyline != null) {
			mPolyline.remove();
		}
	}

	public void addToMap() {
		initPolylineOptions();
		mPolylineOptions.addAll(route.getPointsLatLng());
		// Only the newest polyline is kept, so removeFromMap must be called before drawing again
		// or the earlier line stays on the map.
		mPolyline = aMap.addPolyline(mPolylineOptions);
	}

	public void zoomToSpan() {
		if (aMap == null) {
			return;
		}
		LatLngBounds bounds = getLatLngBounds();
		aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

	}

	public LatLngBounds getLatLngBounds() {
		LatLngBounds.Builder b = LatLngBounds.builder();
		b.include(route.getNortheast());
		b.include(route.getSouthwest());
		return b.build();
	}

	private void initPolylineOptions() {
		mPolylineOptions = new PolylineOptions();
		
		mPolylineOptions.color(getRouteColor()).width(getRouteWidth());
	}
	
	public int getRouteColor() {
		return Color.parseColor("#6db74d");
	}
	
	public float getRouteWidth() {
		return 18f;
	}
}
