package com.zenraren.aperider.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.zenraren.aperider.R;
import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.utils.bluetooth.BLEService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the map home as the app does, with the device at {@link #LAT},{@link #LNG} (near the seeded bikes). */
abstract class MapTestBase extends ServerTest {
    static final double LAT = 44.4268, LNG = 26.1036;

    static {
        // 同设备上一样（"Dalvik"），Retrofit 把回答交给主线程的 looper，而不是 OkHttp 的线程
        System.setProperty("java.vm.name", "Dalvik");
    }

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    GoogleMap map;

    /** Location permission, GPS on and a fix at LAT,LNG; signs in when a phone is given; opens MainActivity. */
    MainActivity open(String phone) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        if (phone != null) {
            signIn(phone);
        }
        // 蓝牙 Service 的绑定（Robolectric 默认给 null）
        BLEService ble = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                ble.onBind(new Intent(app, BLEService.class)));
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        MainActivity a = controller.get();
        ((MapView) a.findViewById(R.id.mapview)).getMapAsync(m -> map = m);
        waitUntil(() -> map != null);
        return a;
    }

    /** Waits for the seeded bikes near the rider on the map. */
    MainActivity openWithBikes(String phone) {
        MainActivity a = open(phone);
        waitUntil(() -> marker("10000000001") != null);
        return a;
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

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until the screen has started another one of the given class and returns its intent. */
    Intent nextStarted(android.app.Activity from, Class<?> cls) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
