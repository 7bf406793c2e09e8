/*
 * Tests the unlock screen against the stub server and LockStandIn. It covers the deposit rule from
 * the map, GPRS unlock by the server and the Bluetooth command order. It also covers server
 * failures, upload of old lock data, the poll timeout, and the number and unpaid-order rules. Most
 * tests open UnLockActivity directly with the extras InputActivity sends. Results are read from
 * server state, broadcasts, preferences and dialogs.
 */
package com.zenraren.aperider.ride;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: unlocking by the server (GPRS lock) and over Bluetooth, and the rules of unlocking. */
public class UnlockTest extends RideCase {

    /** The unlock screen as InputActivity starts it. */
    private UnLockActivity unlock(String number) {
        // Same extras as the typed path: map location, outArea "0" and inputNumber "1".
        return open(new Intent(app, UnLockActivity.class).putExtra("number", number).putExtra("curLat", "44.4268")
                .putExtra("curLng", "26.1036").putExtra("outArea", "0").putExtra("inputNumber", "1"), UnLockActivity.class);
    }

    /** The dialog with this message shows (the map's update prompt may show beside it, once per process). */
    private void dialog(int message) {
        String expected = app.getString(message);
        // Matches any showing alert dialog with the expected message, not only the latest, since
        // another prompt may be on top.
        tickUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && expected.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void unpaidRiderStopsAtTheDepositRule() {
        // Signed in but not paid, so the deposit rule stops it before any unlock is recorded.
        signIn("0740000101");
        unlockFromMap(map(), "10000000001");
        dialog(R.string.not_through_the_certification);
        assertTrue(server.state().unlocks.isEmpty());
    }

    @Test
    public void gprsLockOpensAndTheMapShowsTheRide() {
        MainActivity ma = ride("0740000102", "10000000001");
        assertTrue(broadcast("unlocking_success"));
        // The server marks the GPRS lock open.
        assertTrue(server.state().bikes.get("10000000001").lockOpen);
        assertEquals("10000000001", ((TextView) ma.findViewById(R.id.tx_use_bike_num)).getText().toString());
    }

    @Test
    public void bluetoothLockOpensInTheOrderTheScreenExpects() {
        paidRider("0740000103");
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:03");
        UnLockActivity unlock = unlock("10000000003");
        tickUntil(unlock::isFinishing);
        assertTrue(lock.open && broadcast("unlocking_success"));
        // The ride's date on the server equals the lock's timestamp as text.
        assertEquals(server.state().rides.get("0740000103").date, String.valueOf(lock.timestamp));
        // The lock power ends up in the save_name preferences.
        assertEquals("80", unlock.getSharedPreferences("save_name", 0).getString("sp_lock_power", ""));
        // 取 key、取锁状态、开锁（开锁应答只在 30017 的回答先于状态轮询到达时才发）
        assertEquals("[1, 2, 4]", String.valueOf(lock.commands.stream().limit(3).map(c -> (int) c[0]).collect(Collectors.toList())));
    }

    @Test
    public void serverErrorsWhileUnlockingShowTheErrorDialog() {
        paidRider("0740000107");
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:03");
        // 开锁请求、状态轮询、蓝牙开锁成功的上传
        UnLockActivity[] screen = new UnLockActivity[1];
        // For each request a fresh screen is opened inside serverFails; the 30017 case needs the
        // Bluetooth bike, the others use a GPRS bike.
        for (String request : new String[]{"30004:POST", "30004:GET", "30017"}) {
            serverFails(request, () -> screen[0] = unlock(request.equals("30017") ? "10000000003" : "10000000001"));
        }
        // Only the last screen, the Bluetooth one, is awaited; its lock is still open despite the
        // failed upload.
        tickUntil(screen[0]::isFinishing);
        assertTrue(lock.open);
    }

    @Test
    public void oldRideDataInTheLockIsUploadedAndClearedBeforeUnlocking() {
        paidRider("0740000104");
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:0A");
        // The lock starts with old ride data under a set timestamp.
        lock.hasOld = true;
        lock.timestamp = 1600000000L;
        UnLockActivity unlock = unlock("10000000010");
        tickUntil(unlock::isFinishing);
        assertTrue(lock.open && !lock.hasOld);
        // The fourth command sent has code 5.
        assertEquals(5, lock.commands.get(3)[0]); // key, status, old data, clear
    }

    @Test
    public void unlockPollTimesOutAfter120Answers() {
        paidRider("0740000105");
        // A delay so large the server never reports the lock open during the test, so the poll
        // runs out.
        server.state().unlockDelayMs = Long.MAX_VALUE / 2;
        UnLockActivity unlock = unlock("10000000002");
        dialog(R.string.unlock_time_out);
        assertFalse(server.state().bikes.get("10000000002").lockOpen);
        tickUntil(unlock::isFinishing); // 5 秒后自动关闭
    }

    @Test
    public void unlockRulesAnswerWithDialogs() {
        State.Account a = paidRider("0740000106");
        // A number with no bike.
        unlock("10000000099");
        dialog(R.string.bike_number_not_exist);
        // Clears the recorded alert dialog before the second case.
        ShadowAlertDialog.reset();

        State.Trip unpaid = new State.Trip();
        unpaid.id = "9001";
        unpaid.phone = a.phone;
        unpaid.amount = 2;
        // An unpaid trip of 2 for this rider blocks the next unlock.
        server.state().trips.add(unpaid);
        UnLockActivity unlock = unlock("10000000001");
        dialog(R.string.unpaid_orders);
        // The dialog's positive button leads to the trip list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(unlock, TripListActivity.class);
    }
}
