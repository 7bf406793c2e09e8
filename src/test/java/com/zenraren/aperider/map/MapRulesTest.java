/*
 * Checks the map home's rules for area markers and polygons, the server's refusals of a
 * reservation, and the reservation countdown. Each test opens MainActivity through openWithBikes,
 * which fixes the device location, waits for the nearby bikes and zooms to 18. Tests then edit the
 * shared server State between taps, so the app sees each change on its next request. Edits to the
 * trips list happen inside synchronized (st). The countdown test moves only the main looper's
 * clock with later(), not real time.
 */
package com.zenraren.aperider.map;

import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the map jobs: marker and polygon per area type, the reservation's rules and countdown. */
public class MapRulesTest extends MapTestBase {

    /** Distinct areas drawn with these colours (an area may be drawn twice when two answers cross). */
    private int count(int strokeColor, int fillColor) {
        // Only polygons with stroke width 3 count as area frames. Keying the set on the point list
        // makes an area drawn twice count once: two identical red polygons add one string, so
        // count returns 1.
        java.util.Set<String> areas = new java.util.HashSet<>();
        for (Polygon p : map.getPolygons()) {
            if (p.getStrokeColor() == strokeColor && p.getFillColor() == fillColor && p.getStrokeWidth() == 3) {
                areas.add(p.getPoints().toString());
            }
        }
        return areas.size();
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void eachAreaTypeHasItsMarkerAndPolygon() {
        MainActivity a = openWithBikes("0749000101");
        // Waits for at least five polygons before checking, since areas arrive with the server's
        // answers.
        waitUntil(() -> map.getPolygons().size() >= 5);
        click(a, R.id.bikePin);
        click(a, R.id.parkPin);
        // Two parking areas are expected after the parking pin is tapped.
        assertEquals(2, markersWithIcon(R.drawable.marker_parking).size());
        Marker forbidden = markersWithIcon(R.drawable.marker_area_forbidden).get(0);
        assertEquals(str(R.string.map_area_forbidden), forbidden.getTitle());
        assertEquals(str(R.string.map_area_reward), markersWithIcon(R.drawable.marker_area_reward).get(0).getTitle());
        // 停车区、红包区：蓝框；禁区：红框
        assertEquals(2 + 1, count(color(R.color.area_frame_color), color(R.color.stop_area_color)));
        assertEquals(1, count(color(R.color.red), color(R.color.red_stop_area_color)));

        // 放大到 15.5 以上：屏幕上有图标的区域显示多边形
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(forbidden.getPosition(), 17));
        // Centred on the forbidden marker at zoom 17, exactly one framed area is visible, and the
        // loop below requires it to be the red one.
        waitUntil(() -> visibleAreas() == 1);
        assertEquals(1, count(color(R.color.red), color(R.color.red_stop_area_color)));
        for (Polygon p : map.getPolygons()) {
            if (p.isVisible() && p.getStrokeWidth() == 3) {
                assertEquals(color(R.color.red), p.getStrokeColor());
            }
        }
        // Zoom 14 is under the 15.5 threshold, so every frame must hide again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(forbidden.getPosition(), 14));
        waitUntil(() -> visibleAreas() == 0);
    }

    /**
     * Unlike count(), this counts visible frames and does not merge duplicates.
     */
    private int visibleAreas() {
        int n = 0;
        for (Polygon p : map.getPolygons()) {
            if (p.isVisible() && p.getStrokeWidth() == 3) {
                n++;
            }
        }
        return n;
    }

    /**
     * Dismissing matters because dialog() matches any showing dialog with that message, so a
     * left-over dialog would satisfy the next wait. The closed reservation panel proves the
     * request was refused.
     */
    private void tryToReserve(MainActivity a, int message) {
        click(a, R.id.btn_reservation_confirm);
        waitUntil(() -> dialog(str(message)) != null);
        dialog(str(message)).dismiss();
        assertFalse(shown(a, R.id.ll_reservation_info));
    }

    @Test
    public void theServerRulesComeBackAsHints() {
        String phone = "0749000102";
        signIn(phone);
        MainActivity a = openWithBikes(phone);
        map.clickMarker(marker("10000000004"));
        waitUntil(() -> map.getPolylines().size() == 1);
        State st = server.state();
        State.Account account = st.account(phone);

        // Each step clears the cause of the previous refusal so the next rule shows: no deposit,
        // then no money, then an unpaid trip, then the bike ridden by another phone, then a
        // reservation already held.
        tryToReserve(a, R.string.not_through_the_certification);
        account.depositPaid = true;
        tryToReserve(a, R.string.not_sufficient_funds);
        account.balance = 20;
        State.Trip unpaid = new State.Trip();
        unpaid.phone = phone;
        unpaid.amount = 1;
        synchronized (st) {
            st.trips.add(unpaid);
        }
        tryToReserve(a, R.string.have_unpaid_orders);
        unpaid.paid = true;
        State.Bike bike = st.bikes.get("10000000004");
        bike.rider = "0749000199";
        tryToReserve(a, R.string.bicycle_is_use);
        bike.rider = null;
        // A 15-minute reservation of a different bike, bike 10000000005, triggers the last
        // refusal.
        reserve(phone, "10000000005", 15);
        tryToReserve(a, R.string.has_a_bike_of_appointment);
        // seedBikes clears rides, reservations and unlocks but not trips, and the server outlives
        // this test, so the unpaid trip is removed here.
        synchronized (st) {
            st.trips.remove(unpaid);
        }
    }

    @Test
    public void theCountdownRunsOutAndCancelsTheReservation() {
        String phone = "0749000103";
        signIn(phone);
        payable(phone);
        MainActivity a = openWithBikes(phone);
        map.clickMarker(marker("10000000010"));
        waitUntil(() -> map.getPolylines().size() == 1);
        click(a, R.id.btn_reservation_confirm);
        waitUntil(() -> shown(a, R.id.ll_reservation_info));
        // Sixty one-second ticks take the display from 15:00 to 14:00.
        for (int i = 0; i < 60; i++) {
            later(1000);
        }
        assertEquals("14:00", text(a, R.id.tx_reservation_down_time));
        assertEquals("14:00", text(a, R.id.tx_reservation_down_time2));
        // 14 × 60 + 2 = 842 ticks pass the remaining 840 seconds by two, so the countdown has run
        // out.
        for (int i = 0; i < 14 * 60 + 2; i++) {
            later(1000);
        }
        waitUntil(() -> !shown(a, R.id.ll_reservation_info));
        assertTrue(shown(a, R.id.img_refresh));
        // The server must have dropped the reservation, not only the screen.
        assertNull(st().reservations.get(phone));
    }

    private State st() {
        return server.state();
    }
}
