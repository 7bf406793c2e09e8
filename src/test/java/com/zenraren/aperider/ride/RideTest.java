/*
 * Drives a ride from a paid unlock to its end against the stub server. It checks the riding
 * panel's figures and the border and forbid dialogs when the lock closes out of bounds. When the
 * lock closes inside the area, it checks the trip detail. Bluetooth cases use LockStandIn to play
 * the lock, while GPRS cases close the lock through the server. Progress is watched by ticking the
 * looper until track points, trips or views change.
 */
package com.zenraren.aperider.ride;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.TripDetailActivity;
import com.zenraren.aperider.utils.BorderDialog;
import com.zenraren.aperider.utils.ForbidDialog;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 5 and 6: riding (30005 every 5 s, out-of-area dialogs) and the end of the ride. */
public class RideTest extends RideCase {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is still showing, so a dismissed one cannot satisfy a
        // wait.
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for the next 30005 of the rider's ride. */
    private void nextTrack(String phone) {
        State.Ride ride = server.state().rides.get(phone);
        // Counts the points now and waits for at least one more; the rider must already have a
        // ride on the server, or ride is null.
        int n = ride.points.size();
        tickUntil(() -> ride.points.size() > n);
    }

    @Test
    public void ridingPanelFollowsTheRideEveryFiveSeconds() {
        MainActivity ma = ride("0740000201", "10000000001");
        assertEquals(app.getString(R.string.in_use_text), text(ma, R.id.tx_use_bike_info));
        moveTo(44.4300, 26.1036); // 约 360 m 以北
        // 0.0032° of latitude is about 356 m, shown as kilometres to one decimal: "0.4".
        tickUntil(() -> "0.4".equals(text(ma, R.id.tx_use_bike_distance)));
        assertEquals("1.00", text(ma, R.id.tx_use_amount));
        assertEquals("14.2", text(ma, R.id.tx_use_energy_value));
    }

    @Test
    public void lockClosedBeyondTheAreaShowsTheBorderDialogWhoseConfirmReopensTheScanner() {
        MainActivity ma = ride("0740000202", "10000000011");
        // 44.50 lies well north of the start; the panel text switching to in_use_exceed_text shows
        // the app sees it as out of area.
        moveTo(44.50, 26.10);
        tickUntil(() -> app.getString(R.string.in_use_exceed_text).equals(text(ma, R.id.tx_use_bike_info)));
        assertTrue(!server.closeLock("10000000011")); // 区域外关锁：骑行不结束
        tickUntil(() -> shownDialog() instanceof BorderDialog);
        // Confirm on the border dialog must send the rider back to the scanner.
        shownDialog().findViewById(R.id.btn_confirm).performClick();
        started(ma, CaptureActivity.class);
    }

    @Test
    public void bluetoothLockClosedInAForbiddenZoneShowsTheForbidDialog() {
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:0A");
        ride("0740000205", "10000000010");
        moveTo(44.4309, 26.0950); // Cismigiu 禁停区
        State.Ride ride = server.state().rides.get("0740000205"); // 等到 30005 报出新位置（在途的请求还带着旧位置）
        // Waits until the last recorded point has the new latitude within 1e-6 degrees, so the
        // close is reported from the forbidden spot.
        tickUntil(() -> Math.abs(ride.points.get(ride.points.size() - 1)[0] - 44.4309) < 1e-6);
        lock.close(300);
        tickUntil(() -> shownDialog() instanceof ForbidDialog);
        // The trip is still null: the ride was not ended by this close.
        assertNull(server.state().rides.get("0740000205").trip);
    }

    @Test
    public void gprsLockClosedInTheAreaEndsTheRideWithTheTripDetail() {
        MainActivity ma = ride("0740000203", "10000000002");
        assertTrue(server.closeLock("10000000002"));
        TripDetailActivity detail = follow(ma, TripDetailActivity.class);
        // Type 2 is what the map sends when a ride ends while it is showing; the return case in
        // TripDetailTest expects 1.
        assertEquals(2, detail.getIntent().getIntExtra("type", 0));
        assertEquals("10000000002", text(detail, R.id.tx_bike_number));
        // The riding panel is hidden once the ride is over.
        assertEquals(View.GONE, ma.findViewById(R.id.ll_bike_use).getVisibility());
    }

    @Test
    public void bluetoothLockCloseEndsTheRideOnceAndIsAcknowledged() {
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:03");
        MainActivity ma = ride("0740000204", "10000000003");
        lock.close(600);
        lock.reportClose(); // 锁在收到应答前重发关锁记录
        assertEquals("10000000003", text(follow(ma, TripDetailActivity.class), R.id.tx_bike_number));
        // 30005 轮询与 30018 的回答都可能先结束骑行；断开在 2 秒后，而 tickUntil 一步拨 1 秒：按真实时间等 30018 的应答
        waitUntil(() -> !lock.hasOld); // 关锁应答
        tickUntil(() -> !lock.isConnected()); // 2 秒后断开
        // 重发的记录不再通知服务器（否则第二次 30018 得到 202 的提示）
        assertNotEquals(app.getString(R.string.code_202_no_data), dialogMessage());
    }

    @Test
    public void trackingGoesOnAfterTheMapWasLeftMidRide() {
        MainActivity ma = ride("0740000206", "10000000005");
        // Stops and restarts the map mid-ride; nextTrack then fails after 30 s unless a fresh
        // track point arrives.
        controller(ma).pause().stop();
        controller(ma).start().resume();
        nextTrack("0740000206");
    }
}
