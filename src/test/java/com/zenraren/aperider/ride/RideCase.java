/*
 * Base for the ride tests. It opens screens through Robolectric activity controllers that it keeps
 * in a list, and it feeds simulated GPS fixes. It also runs the main looper's clock until a
 * condition holds. Before each test it resets the stub server's rides, unlocks and bikes, then
 * records where each bike stands; after each test it tears down every controller still in the
 * list, newest first, and puts the bikes back. The helpers build on each other: paidRider meets
 * the deposit and funds rules, map waits for a saved fix, unlockFromMap walks scanner, input and
 * unlock screens, and ride chains them until the riding panel shows.
 */
package com.zenraren.aperider.ride;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jungly.gridpasswordview.GridPasswordView;
import com.zenraren.aperider.R;
import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.googlemap.activity.InputActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;
import com.zenraren.stubserver.State;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Screens of the ride part, opened as the app opens them, with the device in Bucharest. */
abstract class RideCase extends ServerTest {
    /**
     * The Robolectric application whose shadow every helper uses to grant permissions, read
     * broadcasts and reach the location service.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers made by open, in creation order; ride takes out the one it destroys itself, so
     * freeBikes never runs the lifecycle on it a second time.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Each bike's coordinates at setup, keyed by the server's bike object, so a test that moves a
     * bike cannot leak the move into later tests.
     */
    private final Map<State.Bike, double[]> places = new HashMap<>();

    /** Bikes start free. */
    @Before
    public void setUpRide() {
        // Runs the cleanup before the test too, so leftovers from any earlier test are cleared;
        // places is still empty here, so only rides, unlocks, the delay and lock flags are reset,
        // not positions.
        freeBikes();
        // Snapshot taken after the reset; the @After run of freeBikes restores every bike to these
        // coordinates.
        for (State.Bike b : server.state().bikes.values()) places.put(b, new double[]{b.lat, b.lng});
    }

    /** No ride or unlock left over, bikes where they were: for the next test and the other parts' tests. */
    @After
    public void freeBikes() {
        // Newest first, so a screen opened over another (unlock over map) is torn down before the
        // one beneath it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            // Lifecycle calls on a controller whose screen is already gone throw; the catch lets
            // the loop go on to the rest.
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        controllers.clear();
        State st = server.state();
        // Holds the state's monitor while editing, so these changes don't interleave with other
        // code that synchronizes on the same object.
        synchronized (st) {
            st.rides.clear();
            st.unlocks.clear();
            // Back to the 1000 ms default; ride sets 0 and the timeout test sets a huge value.
            st.unlockDelayMs = 1000;
            for (State.Bike b : st.bikes.values()) {
                b.rider = null;
                b.lockOpen = false;
                double[] p = places.get(b);
                if (p != null) {
                    b.lat = p[0];
                    b.lng = p[1];
                }
            }
        }
    }

    /** A signed-in rider past the deposit and funds rules (only test code sets this). */
    State.Account paidRider(String phone) {
        signIn(phone);
        State.Account a = server.state().account(phone);
        // Written straight into the server's account record, so the next unlock request passes the
        // deposit and funds checks without any payment screens.
        a.depositPaid = true;
        a.balance = 20;
        return a;
    }

    void moveTo(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled first so the fix reaches listeners registered for that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // Stamped with the current time so the fix is not seen as stale.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    MainActivity map() {
        // Both permissions are granted up front, so neither the map nor the scanner it leads to
        // stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        moveTo(44.4268, 26.1036);
        MainActivity ma = open(new Intent(app, MainActivity.class), MainActivity.class);
        // The map counts as ready once it has stored the fix as update_lat in its save_login
        // preferences; the empty default means not yet.
        tickUntil(() -> !ma.getSharedPreferences("save_login", 0).getString("update_lat", "").isEmpty());
        return ma;
    }

    <T extends Activity> T open(Intent intent, Class<T> cls) {
        // setup() takes the screen through create, start, resume and visible, so the returned
        // activity is fully shown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /**
     * Looks up the controller that owns a screen so a test can drive its lifecycle; null for a
     * screen not opened through open.
     */
    ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == a) return c;
        }
        return null;
    }

    /** The intent with which from has started a screen of class cls. */
    Intent started(Activity from, Class<?> cls) {
        // Robolectric only records a start request on the shadow, so this waits for one to be
        // queued, removes it and checks its target class.
        tickUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Turns a recorded start into a real screen with the same intent, as the system would.
        return open(started(from, cls), cls);
    }

    /** Map → scan → "enter the number" → typed number → unlock screen. */
    UnLockActivity unlockFromMap(MainActivity ma, String number) {
        ma.findViewById(R.id.img_scan).performClick();
        CaptureActivity capture = follow(ma, CaptureActivity.class);
        capture.findViewById(R.id.btn_input).performClick();
        InputActivity input = follow(capture, InputActivity.class);
        ((EditText) ((GridPasswordView) input.findViewById(R.id.pswView)).getChildAt(0)).setText(number);
        input.findViewById(R.id.btn_confirm).performClick();
        return follow(input, UnLockActivity.class);
    }

    /** A paid rider unlocks the bike from the map by its typed number; returns the map with the riding panel. */
    MainActivity ride(String phone, String number) {
        paidRider(phone);
        // With no delay the server reports the lock open at the first status poll.
        server.state().unlockDelayMs = 0;
        MainActivity ma = map();
        UnLockActivity unlock = unlockFromMap(ma, number);
        // The unlock screen finishes itself once unlocking succeeds.
        tickUntil(unlock::isFinishing);
        ActivityController<?> c = controller(unlock); // 系统随即销毁结束的界面：它的状态轮询就此停下
        c.pause().stop().destroy();
        controllers.remove(c);
        // ll_bike_use turning visible marks the map's riding panel.
        tickUntil(() -> ma.findViewById(R.id.ll_bike_use).getVisibility() == View.VISIBLE);
        return ma;
    }

    /** Like waitUntil, but the main looper's clock runs (1 s per step), so polls and timers fire. */
    void tickUntil(BooleanSupplier condition) {
        // Limit in wall-clock time, while each step moves the looper clock by 1 s; a 5 s poll
        // therefore fires after about five steps.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met within 30 s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            try {
                // A short real sleep gives threads outside the main looper time to progress
                // between steps.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog exists or the latest one is dismissed; String.valueOf turns a
        // null message into the text "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    boolean broadcast(String action) {
        // Looks through every broadcast the application shadow has recorded, not just the last
        // one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }
}
