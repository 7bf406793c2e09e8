// Stand-in for android-maps-utils' PolyUtil (served only with play-services-maps, which is not): decodes Google's
// encoded-polyline format and tells whether a point lies inside a polygon.
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolyUtil {
    private PolyUtil() {
    }

    /**
     * Encoded polyline: per point the latitude and longitude deltas from the point before, in 1e-5 degrees, each
     * shifted left by one (inverted when negative) and written in 5-bit chunks, low chunk first, as chars
     * (chunk + 63), with 0x20 set on every chunk that has another after it.
     */
    public static List<LatLng> decode(String encoded) {
        List<LatLng> path = new ArrayList<>();
        int[] index = {0};
        int lat = 0;
        int lng = 0;
        while (index[0] < encoded.length()) {
            lat += nextValue(encoded, index);
            lng += nextValue(encoded, index);
            path.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return path;
    }

    private static int nextValue(String encoded, int[] index) {
        int value = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index[0]++) - 63;
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (value & 1) != 0 ? ~(value >> 1) : value >> 1;
    }

    /** Even-odd ray test on the latitude/longitude plane (edges taken as straight lines; geodesic is not followed). */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
