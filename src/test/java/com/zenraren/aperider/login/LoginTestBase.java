/*
 * Shared helpers for the login tests, built on ServerTest. start builds each screen with
 * Robolectric and records it in a static list. The view helpers find views by id and type into or
 * click them. The waiting helpers poll until the next started activity or a matching showing
 * dialog appears. The list outlives each test and is emptied after each one by stopCountdowns,
 * which first cancels any "timer" field the recorded screens hold. pickRegion chains these helpers
 * into the region picker round trip that a screen needs before it can register.
 */
package com.zenraren.aperider.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.activity.RegionActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;

import com.zenraren.aperider.ServerTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the login part's tests: start screens, type, click, follow to the next screen, read dialogs. */
abstract class LoginTestBase extends ServerTest {
    private static final List<Activity> started = new ArrayList<>();

    /**
     * The code screens' 60 s countdown Timer outlives its screen (the app cancels it only at 0, on the main looper):
     * its ticks would land in a later test's set-up, before Robolectric has an application again.
     */
    @After
    public void stopCountdowns() {
        for (Activity a : started) {
            // The field is read by reflection only when the class has one named timer, so screens
            // without a countdown are skipped.
            Object timer = ReflectionHelpers.hasField(a.getClass(), "timer") ? ReflectionHelpers.getField(a, "timer") : null;
            // The instanceof check also passes over a null field, left by a screen whose countdown
            // never started.
            if (timer instanceof Timer) ((Timer) timer).cancel();
        }
        started.clear();
    }

    /** A cancelled Timer takes no more tasks. */
    static void assertCancelled(Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so a no-op task
        // with zero delay is enough to probe it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            // The class is recovered from the intent's component name, so intents queued by a
            // for-result start can be replayed as real screens; an unknown name is rethrown
            // unchecked.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the screen through create, start and resume before it is returned.
            T a = Robolectric.buildActivity(cls, intent).setup().get();
            started.add(a);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id, Object... args) {
        // The format args fill the string's placeholders, as MembershipTest does with the deposit
        // amount.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Waits until the activity has started another one, checks its class and returns its intent. */
    Intent nextStarted(Activity from, Class<? extends Activity> cls) {
        // peek leaves the intent queued while polling; get then removes it, so the next call to
        // this method sees only a later start.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog exists or the latest one is no longer showing, so a dismissed
        // dialog's message never matches.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    void waitForDialog(String message) {
        waitUntil(() -> message.equals(dialogMessage()));
    }

    static String toast() {
        // Text of the latest toast, which stays until another toast shows, so callers read it
        // right after their action.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the region picker from the given screen, taps row {@code position}, hands the result back. */
    RegionBean pickRegion(RegistrationInfoActivity info, int position) {
        click(info, R.id.register_region_add_image);
        // The same start is also taken off the plain started queue below, so a later nextStarted
        // call does not find this picker.
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(RegionActivity.REQUEST_CODE, request.requestCode);
        shadowOf(info).getNextStartedActivity();
        RegionActivity picker = start(request.intent);
        ListView list = picker.findViewById(R.id.region_list);
        // The rows can arrive after the picker has started, so the list must hold more rows than
        // position before the tap.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // populateItems lays out the rows so getChildAt(position) returns a real row view to
        // click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        assertEquals(RegionActivity.RESULT_CODE, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Replays the picker's result code and intent into the registration screen, as
        // onActivityResult would receive them.
        shadowOf(info).receiveResult(request.intent, RegionActivity.RESULT_CODE, result);
        return (RegionBean) result.getSerializableExtra("regionBean");
    }
}
