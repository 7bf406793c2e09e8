// Stand-in server: geometry helpers (Google encoded polylines, distances, point in polygon).
package com.zenraren.stubserver;

import java.util.ArrayList;
import java.util.List;

final class Geo {
    private Geo() {
    }

    /** Points are double[]{lat, lng}. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> decode(String s) {
        List<double[]> out = new ArrayList<>();
        int i = 0;
        long lat = 0, lng = 0;
        while (i < s.length()) {
            long[] r = new long[2];
            for (int k = 0; k < 2; k++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = s.charAt(i++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                r[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += r[0];
            lng += r[1];
            out.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return out;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static double length(List<double[]> path) {
        double d = 0;
        for (int i = 1; i < path.size(); i++) {
            d += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        return d;
    }

    static boolean inside(List<double[]> polygon, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i), b = polygon.get(j);
            if ((a[1] > lng) != (b[1] > lng) && lat < (b[0] - a[0]) * (lng - a[1]) / (b[1] - a[1]) + a[0]) {
                in = !in;
            }
        }
        return in;
    }

    static double[] centre(List<double[]> polygon) {
        double lat = 0, lng = 0;
        for (double[] p : polygon) {
            lat += p[0];
            lng += p[1];
        }
        return new double[]{lat / polygon.size(), lng / polygon.size()};
    }
}
