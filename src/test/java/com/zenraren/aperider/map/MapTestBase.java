package com.zenraren.aperider.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenraren.aperider.R;
import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.stubserver.State;
import com.zenraren.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the map home as the app does, with the device at {@link #LAT},{@link #LNG} (near the seeded bikes). */
abstract class MapTestBase extends ServerTest {
    static final double LAT = 44.4268, LNG = 26.1036;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    GoogleMap map;
    boolean gpsOn = true;

    MainActivity open(String phone) {
        return open(phone, true);
    }

    /** Location permission (if granted), GPS and a fix at LAT,LNG; signs in when a phone is given; opens MainActivity. */
    MainActivity open(String phone, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, gpsOn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        if (phone != null) {
            signIn(phone);
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity a = controller.get();
        ((MapView) a.findViewById(R.id.mapview)).getMapAsync(m -> map = m);
        waitUntil(() -> map != null);
        return a;
    }

    /** The seeded bikes as they were, no rides or reservations left by earlier tests (one server per JVM). */
    @Before
    public void seedBikes() throws IOException {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stub-server-data.txt");
        if (in == null) {
            in = new FileInputStream("stubs/server/data/stub-server-data.txt");
        }
        State st = server.state();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            synchronized (st) {
                st.rides.clear();
                st.reservations.clear();
                st.unlocks.clear();
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split("\\s+");
                    State.Bike b = "bike".equals(f[0]) ? st.bikes.get(f[1]) : null;
                    if (b != null) {
                        b.lat = Double.parseDouble(f[3]);
                        b.lng = Double.parseDouble(f[4]);
                        b.battery = Integer.parseInt(f[6]);
                        b.status = f[7];
                        b.rider = null;
                        b.lockOpen = false;
                    }
                }
            }
        }
    }

    /** Opens the map and waits for the bikes near the rider, then zooms in until they stand apart. */
    MainActivity openWithBikes(String phone) {
        MainActivity a = open(phone);
        // 第一次定位把镜头移到骑手处并取附近的车
        waitUntil(() -> map.getCameraPosition().target.latitude == LAT
                && !map.getMarkers().isEmpty() && !shown(a, R.id.progress_bar));
        sleep(300); // 第二批回答
        waitUntil(() -> !shown(a, R.id.progress_bar));
        zoomIn();
        return a;
    }

    /** At zoom 18 the seeded bikes are no longer clustered. */
    void zoomIn() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 18));
        waitUntil(() -> marker("10000000001") != null);
    }

    /** A tap, then the main looper runs (ButterKnife lets the next tap through only then). */
    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time for requests about to be sent, then the answers to all sent ones, handled on the main looper. */
    void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        awaitAnswers();
    }

    /** Runs the main looper's clock forward. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A verified rider with money: the server lets them take a bike. */
    void payable(String phone) {
        synchronized (server.state()) {
            State.Account account = server.state().account(phone);
            account.depositPaid = true;
            account.balance = 20;
        }
    }

    /** A reservation of the bike made earlier, running out in the given minutes. */
    void reserve(String phone, String number, int minutes) {
        synchronized (server.state()) {
            State.Reservation r = new State.Reservation();
            r.phone = phone;
            r.bike = server.state().bikes.get(number);
            r.start = System.currentTimeMillis();
            r.until = r.start + minutes * 60000L;
            server.state().reservations.put(phone, r);
        }
    }

    /** A ride of the bike that started five minutes ago where the bike stands. */
    State.Ride ride(String phone, String number) {
        synchronized (server.state()) {
            State.Ride ride = new State.Ride();
            ride.phone = phone;
            ride.bike = server.state().bikes.get(number);
            ride.date = String.valueOf(System.currentTimeMillis() / 1000);
            ride.start = System.currentTimeMillis() - 5 * 60000L;
            ride.points.add(new double[]{ride.bike.lat, ride.bike.lng});
            ride.bike.rider = phone;
            ride.bike.lockOpen = true;
            server.state().rides.put(phone, ride);
            return ride;
        }
    }

    int points(State.Ride ride) {
        synchronized (server.state()) {
            return ride.points.size();
        }
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    Marker marker(String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    List<Marker> markersWithIcon(int drawable) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getIcon() != null && m.getIcon().getResourceId() == drawable) {
                out.add(m);
            }
        }
        return out;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String str(int id, Object... args) {
        return app.getString(id, args);
    }

    /** The showing alert dialog with this message, or null. */
    static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits until the screen has started another one of the given class and returns its intent. */
    Intent nextStarted(android.app.Activity from, Class<?> cls) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
