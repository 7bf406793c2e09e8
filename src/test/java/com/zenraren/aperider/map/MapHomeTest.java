/*
 * Exercises the map home screen one job at a time, J1 to J8, on top of the map test base. The base
 * opens MainActivity for a phone or for no account and exposes the map, the activity controller
 * and marker lookups. Tests seed the server state (accounts, bikes, reservations, rides) before
 * opening, then drive the screen by clicks, marker taps, camera moves and main-looper time. They
 * check markers, polygons, polylines, shown views, dialogs and started activities. Time is
 * advanced with later(...) for the reload spacing, the reservation countdown and the periodic
 * location uploads.
 */
package com.zenraren.aperider.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.TripDetailActivity;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.features.personal.activity.AccountActivity;
import com.zenraren.aperider.features.personal.activity.MyReportActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitOneActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitThreeActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the map home (MainActivity) against the stand-in server, one test per job. */
public class MapHomeTest extends MapTestBase {

    // J1
    @Test
    public void opensTheMapOnTheRider() {
        open("0749000001");
        // The camera sits on the default centre until a location arrives, so the test waits for
        // the exact latitude before checking within 1e-6.
        waitUntil(() -> map.getCameraPosition().target.latitude == LAT);
        // The map style is only checked for holding featureType rules.
        assertTrue(map.getMapStyle().getJson().contains("featureType"));
        assertTrue(map.isMyLocationEnabled());
        CameraPosition camera = map.getCameraPosition();
        assertEquals(LAT, camera.target.latitude, 1e-6);
        assertEquals(LNG, camera.target.longitude, 1e-6);
        assertEquals(15, camera.zoom, 0);
    }

    // J1: first run, the rider grants the location permission when asked
    @Test
    public void grantingThePermissionTurnsOnMyLocation() {
        // Opened with the second argument false, the screen asks for location with request code 6,
        // my-location stays off and the camera stays on the default centre.
        MainActivity a = open("0749000002", false);
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(44.426811, map.getCameraPosition().target.latitude, 1e-6); // 定位前的默认中心
        // The grant goes to the shadow app first so the screen's permission checks pass; the
        // callback is then run for request codes 6 and 3 before my-location is checked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        a.onRequestPermissionsResult(6, fine, granted);
        a.onRequestPermissionsResult(3, fine, granted);
        assertTrue(map.isMyLocationEnabled());
    }

    // J1: the map takes its events from the app alone, gets its location back after the map has let it go, and
    // shows the server error when the ride state can't be had; its requests share one logging interceptor
    @Test
    public void mapEventsStayPrivateAndLocationComesBack() {
        MainActivity a = open("0749000003");
        // The screen's MyBroadCast receiver must be registered with RECEIVER_NOT_EXPORTED, so no
        // other app can deliver map events to it.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver.getClass()
                .getSimpleName().equals("MyBroadCast") && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // deactivate then activate runs the location-source cycle again; afterwards the
        // mLocationClient field must exist and its started flag must be true.
        a.deactivate();
        a.activate(location -> {
        });
        AMapLocationClient client = ReflectionHelpers.getField(a, "mLocationClient");
        assertTrue(client != null && (boolean) ReflectionHelpers.getField(client, "started"));
        // Exactly one application interceptor on the shared client, so opening screens does not
        // stack them.
        assertEquals(1, RetrofitHttp.client.interceptors().size());
        controller.pause().stop();
        // The screen is stopped first so start() runs its onStart again, this time with request
        // 30006 failing.
        serverFails("30006", () -> controller.start());
    }

    // J1: GPS off
    @Test
    public void gpsOffAsksToTurnItOn() {
        // Set before open, so the screen sees GPS off from the start.
        gpsOn = false;
        open("0749000003");
        waitUntil(() -> dialog(str(R.string.gps_location_hint)) != null);
        // Declining the GPS prompt; idling the main looper lets the rejection toast be posted.
        dialog(str(R.string.gps_location_hint)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.rejection_hint), ShadowToast.getTextOfLatestToast());
    }

    // J2
    @Test
    public void showsNearbyBikesAreasAndTheCityBoundary() {
        open("0749000004");
        // Polygons are told apart by stroke width: width 5 marks a city boundary, which must be
        // visible, and every other polygon must be hidden at this zoom.
        waitUntil(() -> map.getPolygons().size() >= 5);
        int boundaries = 0;
        for (com.google.android.gms.maps.model.Polygon p : map.getPolygons()) {
            if (p.getStrokeWidth() == 5) {
                boundaries++;
                assertTrue(p.isVisible());
            } else {
                assertFalse(p.isVisible()); // 停车区多边形放大后才显示
            }
        }
        assertTrue(boundaries >= 1);
        // Bike markers are checked only after zoomIn.
        zoomIn();
        assertEquals(R.drawable.marker_bike, marker("10000000001").getIcon().getResourceId());
        assertNotNull(marker("10000000012"));
        assertNull(marker("10000000008")); // 报废的车不显示
    }

    // J3
    @Test
    public void panningReloadsAndTheButtonsRefreshAndCentre() throws Exception {
        MainActivity a = openWithBikes("0749000005");
        // 40 s 的请求间隔与 5 s 的再次允许：拨回上次请求时间，推进主线程时钟
        java.lang.reflect.Field last = MainActivity.class.getDeclaredField("lastRequestTimestamp");
        last.setAccessible(true);
        last.setLong(a, 0);
        later(6000);
        // Moving to 44.44, 26.125 reloads the bikes near the new centre: bike 11 appears and bike
        // 1 drops out.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.44, 26.125), 15));
        waitUntil(() -> marker("10000000011") != null && marker("10000000001") == null);

        // 刷新：重新取地图中心附近的车（这时 11 号车已被骑走）
        State.Bike taken = server.state().bikes.get("10000000011");
        // Giving bike 11 a rider on the server is what makes the refresh drop its marker.
        taken.rider = "0749000099";
        click(a, R.id.img_refresh);
        waitUntil(() -> marker("10000000011") == null && marker("10000000005") != null);

        // After the pan, the location button recentres the camera exactly on LAT, LNG.
        click(a, R.id.img_location);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);
    }

    // J4
    @Test
    public void pinFiltersChooseWhatTheMapShows() {
        String phone = "0749000007";
        MainActivity a = openWithBikes(phone);
        click(a, R.id.bikePin); // 展开
        // Once expanded, the parking pin shows, but the ghost pin stays hidden for a rider who is
        // not an admin.
        assertTrue(shown(a, R.id.parkPin));
        assertFalse(shown(a, R.id.ghostBikePin));
        // The parking filter hides the bike pin and the bike markers and leaves exactly two
        // parking markers.
        click(a, R.id.parkPin);
        assertFalse(shown(a, R.id.bikePin));
        assertNull(marker("10000000001"));
        assertEquals(2, markersWithIcon(R.drawable.marker_parking).size());
        // Clicking parkPin again turns it off; bikeParkPin then brings the bike markers back.
        click(a, R.id.parkPin);
        click(a, R.id.bikeParkPin);
        assertNotNull(marker("10000000001"));
    }

    // J4: an admin's ghost and low-battery bikes
    @Test
    public void adminsSeeGhostAndLowBatteryBikes() {
        String phone = "0749000008";
        signIn(phone);
        // Admin is set both on the server account and in the sp_is_admin preference the map reads,
        // since LoginTest shows that preference written only by login.
        server.state().account(phone).admin = true;
        app.getSharedPreferences("save_name", 0).edit().putBoolean("sp_is_admin", true).commit();
        MainActivity a = openWithBikes(phone);
        click(a, R.id.bikePin);
        assertTrue(shown(a, R.id.ghostBikePin));
        click(a, R.id.ghostBikePin);
        // The ghost filter shows bike 9 with the ghost icon and hides ordinary bike 1; the
        // low-battery filter below does the same with bike 6.
        waitUntil(() -> marker("10000000009") != null && marker("10000000001") == null);
        assertEquals(R.drawable.marker_bike_ghost, marker("10000000009").getIcon().getResourceId());

        click(a, R.id.ghostBikePin);
        click(a, R.id.lowBatteryPin);
        waitUntil(() -> marker("10000000006") != null && marker("10000000009") == null);
        assertEquals(R.drawable.marker_bike_low_battery, marker("10000000006").getIcon().getResourceId());

        // Each filter is turned off by a second click before the next is chosen; bikePin returns
        // the ordinary bike icons.
        click(a, R.id.lowBatteryPin);
        click(a, R.id.bikePin);
        waitUntil(() -> marker("10000000001") != null);
        assertEquals(R.drawable.marker_bike, marker("10000000001").getIcon().getResourceId());
    }

    // J5: without an account
    @Test
    public void pickingABikeWithoutAccountAsksToSignIn() {
        // A null phone opens with no account; the marker tap shows not_login instead of the route
        // card, and its positive button opens login and closes the map.
        MainActivity a = openWithBikes(null);
        map.clickMarker(marker("10000000002"));
        assertFalse(shown(a, R.id.ll_route_info));
        dialog(str(R.string.not_login)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(a, LoginActivity.class);
        assertTrue(a.isFinishing());
    }

    // J5
    @Test
    public void pickingABikeShowsItsWalkingRoute() {
        MainActivity a = openWithBikes("0749000009");
        map.clickMarker(marker("10000000002"));
        assertTrue(shown(a, R.id.ll_route_info));
        assertEquals("ID: 10000000002", text(a, R.id.tx_route_id));
        // Reservation price 1.00; the distance is in kilometres to one decimal, so a walk of 0.173
        // km shows as 0.2.
        assertEquals("1.00", text(a, R.id.tx_reservation_money));
        waitUntil(() -> map.getPolylines().size() == 1);
        assertEquals(Color.parseColor("#6db74d"), map.getPolylines().get(0).getColor());
        assertEquals("0.2", text(a, R.id.tx_route_distance)); // 约 173 m
        assertEquals("3", text(a, R.id.tx_route_time));
        assertTrue(text(a, R.id.tx_route_address).endsWith("Bucharest"));

        // Cancel hides the route card and removes the route line.
        click(a, R.id.btn_cancel);
        assertFalse(shown(a, R.id.ll_route_info));
        assertTrue(map.getPolylines().isEmpty());
    }

    // J6
    @Test
    public void reservesABikeAndCancels() {
        String phone = "0749000010";
        signIn(phone);
        payable(phone);
        MainActivity a = openWithBikes(phone);
        map.clickMarker(marker("10000000001"));
        waitUntil(() -> map.getPolylines().size() == 1);
        // Confirming replaces the route card with the reservation card and creates a server
        // reservation under the phone.
        click(a, R.id.btn_reservation_confirm);
        waitUntil(() -> shown(a, R.id.ll_reservation_info));
        assertFalse(shown(a, R.id.ll_route_info));
        assertEquals("ID: 10000000001", text(a, R.id.tx_bike_id));
        assertNotNull(server.state().reservations.get(phone));
        // After 1.5 s of looper time the countdown reads 14:59, so it started at 15:00 and has
        // ticked once.
        later(1500);
        assertEquals("14:59", text(a, R.id.tx_reservation_down_time));

        // The down and up icons switch between the collapsed and expanded reservation layouts.
        click(a, R.id.ivDownIcon);
        assertTrue(shown(a, R.id.llReserveCollapsed));
        assertFalse(shown(a, R.id.llReserveExpanded));
        click(a, R.id.ivTopIcon);
        assertTrue(shown(a, R.id.llReserveExpanded));

        assertTrue(shown(a, R.id.btGhostReserve)); // 车在 100 m 以内
        // The ghost-report button opens the third submit screen, flagged as a ghost bike, with
        // this bike's number.
        click(a, R.id.btGhostReserve);
        Intent ghost = nextStarted(a, UserGuideSubmitThreeActivity.class);
        assertTrue(ghost.getBooleanExtra("GHOST_BIKE_KEY", false));
        assertEquals("10000000001", ghost.getStringExtra("number"));

        // Cancelling hides the reservation card and removes the phone's reservation on the server.
        click(a, R.id.btn_cancel_reservation);
        waitUntil(() -> !shown(a, R.id.ll_reservation_info));
        assertNull(server.state().reservations.get(phone));
    }

    // J7: a reservation made before is restored
    @Test
    public void comingBackRestoresTheReservation() {
        String phone = "0749000011";
        signIn(phone);
        // The reservation is seeded on the server before open; the screen picks it up, and after
        // 1.5 s its countdown reads 09:, below the ten-minute mark.
        reserve(phone, "10000000001", 10);
        MainActivity a = open(phone);
        waitUntil(() -> shown(a, R.id.ll_reservation_info));
        assertEquals("ID: 10000000001", text(a, R.id.tx_bike_id));
        later(1500);
        assertTrue(text(a, R.id.tx_reservation_down_time).startsWith("09:"));
        later(30000); // 每 30 s 检查一次车是否在 100 m 以内
        assertTrue(shown(a, R.id.btGhostReserve));
        click(a, R.id.btGhostReserve);
        assertEquals("10000000001", nextStarted(a, UserGuideSubmitThreeActivity.class).getStringExtra("number"));
    }

    // J7: a ride in progress is restored and tracked, also after the screen comes back
    @Test
    public void comingBackMidRideKeepsTracking() {
        String phone = "0749000012";
        signIn(phone);
        State.Ride ride = ride(phone, "10000000002");
        MainActivity a = open(phone);
        waitUntil(() -> shown(a, R.id.ll_bike_use));
        assertEquals("10000000002", text(a, R.id.tx_use_bike_num));
        assertEquals(str(R.string.in_use_text), text(a, R.id.tx_use_bike_info));
        // The upload count must reach 2 on its own, then 3 after another 5 s of looper time.
        waitUntil(() -> points(ride) >= 2);
        later(5000);
        waitUntil(() -> points(ride) >= 3); // 每 5 s 上传一次位置

        // A full stop and restart of the screen; three 5 s steps, each followed by idling so
        // posted work runs, must raise the count above the one taken after the restart.
        controller.pause().stop();
        controller.restart().start().resume();
        int before = points(ride);
        for (int i = 0; i < 3; i++) {
            later(5000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(() -> points(ride) > before);

        // 退出登录：停止上传
        app.sendBroadcast(new Intent("log_out"));
        shadowOf(Looper.getMainLooper()).idle();
        sleep(500); // 已发出的上传
        int stopped = points(ride);
        // 11 s spans two 5 s periods, so any upload timer still running would have added a point;
        // the count must stay equal.
        later(11000);
        sleep(500);
        assertEquals(stopped, points(ride));
    }

    // J7: a ride that ended while away opens its trip detail
    @Test
    public void comingBackAfterTheRideShowsTheTrip() {
        String phone = "0749000013";
        signIn(phone);
        State.Ride ride = ride(phone, "10000000003");
        // Closing the lock before open means the ride is already over when the screen looks; it
        // opens the trip detail with type 1 and a finish state, hides the ride card, and the trip
        // is marked reported.
        assertTrue(server.closeLock("10000000003"));
        MainActivity a = open(phone);
        Intent trip = nextStarted(a, TripDetailActivity.class);
        assertEquals(1, trip.getIntExtra("type", 0));
        assertNotNull(trip.getSerializableExtra("finishBikeState"));
        assertFalse(shown(a, R.id.ll_bike_use));
        assertTrue(ride.trip.reported);
    }

    // J7: banner and update prompt
    @Test
    public void showsTheBannerAndTheUpdatePromptOnce() {
        MainActivity a = open("0749000014");
        waitUntil(() -> shown(a, R.id.banner_layout));
        // The update dialog is found by its full message: the version line and the notes joined by
        // newlines.
        String update = "Version 1.3.68\nFaster unlocking.\nBug fixes.";
        waitUntil(() -> dialog(update) != null);
        dialog(update).dismiss();
        click(a, R.id.banner_layout);
        Intent web = nextStarted(a, UserGuideWebActivity.class);
        // The banner opens the web page with newsId "1" and type 100.
        assertEquals("1", web.getStringExtra("newsId"));
        assertEquals(100, web.getIntExtra("type", 0));

        // After a stop, a restart and 2 s, the banner shows again but the update dialog does not.
        controller.pause().stop();
        controller.restart().start().resume();
        later(2000);
        waitUntil(() -> shown(a, R.id.banner_layout));
        assertNull(dialog(update)); // 每个进程只提示一次

        // The banner's close area hides it.
        click(a, R.id.banner_cancel_layout);
        assertFalse(shown(a, R.id.banner_layout));
    }

    // J8
    @Test
    public void helpSheetAccountAndReports() {
        MainActivity a = openWithBikes("0749000015");
        // The help sheet is the BottomSheetBehavior of the myReport view, and btService expands
        // it.
        BottomSheetBehavior sheet = BottomSheetBehavior.from(a.findViewById(R.id.myReport));
        click(a, R.id.btService);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        RecyclerView list = a.findViewById(R.id.rvUserGuide);
        // Eight guide rows; the list is measured and laid out by hand at 1080 px wide so view
        // holders exist to click.
        assertEquals(8, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Row 0 opens the first submit screen, and row 2 opens the web guide with type 5.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        nextStarted(a, UserGuideSubmitOneActivity.class);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(5, nextStarted(a, UserGuideWebActivity.class).getIntExtra("type", 0));

        // 列表的行也叫 tvReportName：点列表下面那一行
        ((android.view.ViewGroup) list.getParent()).getChildAt(1).performClick();
        nextStarted(a, MyReportActivity.class);
        // Tapping the background collapses the sheet, and the menu icon then opens the account
        // screen.
        click(a, R.id.vwBackground);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        click(a, R.id.ivMenu);
        nextStarted(a, AccountActivity.class);
    }

    // J8: without an account the menu and the help sheet ask to sign in
    @Test
    public void menuWithoutAccountAsksToSignIn() {
        MainActivity a = openWithBikes(null);
        // Without an account the menu shows not_login; after it is dismissed, the help button
        // shows it again, and no screen is started.
        click(a, R.id.ivMenu);
        dialog(str(R.string.not_login)).dismiss();
        click(a, R.id.btService);
        assertNotNull(dialog(str(R.string.not_login)));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }
}
