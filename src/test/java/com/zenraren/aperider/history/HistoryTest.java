/*
 * Helpers shared by the history tests. Trip and report records go straight into the server's State
 * under its lock. The UI helpers give a pull-to-refresh list a fixed size, drag a finger over it,
 * count its data rows and read the message of the latest alert dialog. Tests seed State first,
 * then open an activity, then use pull, rows and dialogMessage to drive it and check it. httpGet
 * reads a server URL directly and fails the test unless the status is 200.
 */
package com.zenraren.aperider.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;
import com.zenraren.stubserver.State;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the history tests: seeding the server state, pull gestures, dialogs. */
abstract class HistoryTest extends ServerTest {
    /** A GET straight to the stand-in server; the answer must be 200. */
    static String httpGet(String url) throws Exception {
        // assertEquals uses the URL as its failure message, so a non-200 answer names the address
        // that failed. The body is read only after the status has passed, and is decoded as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Builds a trip that ended i hours before now and lasted twelve minutes. The id is phone-i, so
     * it is unique for each phone and index. The number cycles through nine values: for example,
     * i=10 gives 1+10%9=2, so the number is 10000000002.
     */
    static State.Trip trip(State state, String phone, int i, boolean paid) {
        State.Trip t = new State.Trip();
        t.id = phone + "-" + i;
        t.phone = phone;
        t.number = "1000000000" + (1 + i % 9);
        t.end = System.currentTimeMillis() - i * 3600_000L;
        t.start = t.end - 12 * 60_000L;
        t.distance = 2345;
        t.calorie = 61.25;
        t.amount = 1.5;
        t.paid = paid;
        t.orbit = "w{lnGos}}C_@_@";
        t.startLat = 44.4268;
        t.startLng = 26.1036;
        t.endLat = 44.4272;
        t.endLng = 26.1040;
        // The trip is added while holding the state's monitor, the same lock the tests take when
        // they read State lists.
        synchronized (state) {
            state.trips.add(t);
        }
        return t;
    }

    static State.Report report(State state, String phone, String type, String status, String errorType) {
        State.Report r = new State.Report();
        // The id uses the report count read before the lock is taken, so reports for any phone
        // advance it. The first report in an empty state gets phone-r0.
        r.id = phone + "-r" + state.reports.size();
        r.phone = phone;
        r.number = "10000000003";
        r.type = type;
        r.status = status;
        r.errorType = errorType;
        r.date = System.currentTimeMillis();
        synchronized (state) {
            state.reports.add(r);
        }
        return r;
    }

    /** Rows of the data adapter (without the pull-to-refresh header and footer rows). */
    static int rows(PullToRefreshListView ptr) {
        ListAdapter a = ptr.getRefreshableView().getAdapter();
        if (a == null) return 0;
        // A null adapter counts as zero, so a waitUntil on rows can poll before the first load.
        // Otherwise the count comes from the wrapped adapter, leaving out the pull-to-refresh
        // header and footer rows.
        return ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
    }

    /** A finger pull over the list: down = from the top edge downwards, otherwise from the bottom upwards. */
    static void pull(PullToRefreshListView ptr, boolean down) {
        ListView lv = ptr.getRefreshableView();
        // Gives the view a fixed 320x420 size. Without measure and layout the list has no height,
        // so the scroll and the drag below would have nothing to act on.
        ptr.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        ptr.layout(0, 0, 320, 420);
        // scroll the list to its top or bottom first, as a finger would
        for (int i = 0; i < lv.getCount(); i++) {
            lv.scrollListBy(down ? -400 : 400);
        }
        // A downward pull drags from y=60 to y=380, and an upward pull from 380 to 60. That is 320
        // pixels of travel in two 160-pixel moves, all at x=100.
        float from = down ? 60 : 380, to = down ? 380 : 60;
        // All four events share the down time t and are 10 ms apart, so they form one drag that
        // ends in ACTION_UP, like a released finger.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, to, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, to, 0));
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Message of the latest shown AlertDialog, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is missing, is not an AlertDialog, or is no longer
        // showing. This lets a test tell a closed dialog from an open one.
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        CharSequence m = shadowOf((AlertDialog) d).getMessage();
        return m == null ? null : m.toString();
    }
}
