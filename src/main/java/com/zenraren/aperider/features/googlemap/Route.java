/*
 * Parses a Google Directions JSON response into the first route's bounds, its first leg's distance
 * and duration, the end address, and the decoded overview polyline. parser does not throw: a
 * non-OK status or an empty routes array returns a Route with routeOk false, and so does any
 * JSONException. Callers check isRouteOk before using the other getters, which otherwise return
 * zero or null.
 */
package com.zenraren.aperider.features.googlemap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Directions 返回的第一条路线：距离(米)、时间、终点地址、折线与范围
 */
public class Route {
    private boolean routeOk;
    private double distance;
    private int duration; // 秒
    private String endAddress;
    /**
     * Starts as an empty list, so a failed parse still returns a non-null list.
     */
    private List<LatLng> pointsLatLng = new ArrayList<>();
    private LatLng northeast;
    private LatLng southwest;

    public static Route parser(JSONObject json) {
        Route route = new Route();
        try {
            // Read before the status check, so a response without routes fails through
            // JSONException rather than through the status test.
            JSONArray routes = json.getJSONArray("routes");
            if (!"OK".equals(json.getString("status")) || routes.length() == 0) {
                return route;
            }
            JSONObject first = routes.getJSONObject(0);
            JSONObject bounds = first.getJSONObject("bounds");
            route.northeast = latLng(bounds.getJSONObject("northeast"));
            route.southwest = latLng(bounds.getJSONObject("southwest"));
            JSONObject leg = first.getJSONArray("legs").getJSONObject(0);
            // Read with getInt and widened to double. Only the first leg is read, so a multi-leg
            // route reports that leg alone.
            route.distance = leg.getJSONObject("distance").getInt("value");
            route.duration = leg.getJSONObject("duration").getInt("value");
            // optString gives an empty string when end_address is absent, instead of failing the
            // parse.
            route.endAddress = leg.optString("end_address", "");
            route.pointsLatLng = PolyUtil.decode(first.getJSONObject("overview_polyline").getString("points"));
            route.routeOk = true;
        } catch (JSONException e) {
            route.routeOk = false;
        }
        return route;
    }

    private static LatLng latLng(JSONObject o) throws JSONException {
        return new LatLng(o.getDouble("lat"), o.getDouble("lng"));
    }

    public boolean isRouteOk() {
        return routeOk;
    }

    public double getDistance() {
        return distance;
    }

    // 步行分钟数，不足一分钟按一分钟
    public String getDurationMinute() {
        // Rounds up: 61 s gives (61 + 59) / 60 = 2, 60 s gives 1, and 0 s gives 0.
        return String.valueOf((duration + 59) / 60);
    }

    public String getEndAddress() {
        return endAddress;
    }

    public List<LatLng> getPointsLatLng() {
        return pointsLatLng;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }
}
