package com.zenraren.aperider.ride;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3 and 4: unlocking, by the server (GPRS lock) and over Bluetooth; its rules. */
public class UnlockTest extends RideCase {

    private Intent unlockIntent(String number) {
        return new Intent(app, UnLockActivity.class).putExtra("number", number).putExtra("curLat", "44.4268")
                .putExtra("curLng", "26.1036").putExtra("outArea", "0").putExtra("inputNumber", "1");
    }

    @Test
    public void unpaidRiderStopsAtTheDepositRule() {
        signIn("0740000101");
        UnLockActivity unlock = unlockFromMap(map(), "10000000001");
        tickUntil(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.not_through_the_certification), dialogMessage());
        assertTrue(server.state().unlocks.isEmpty());
    }

    @Test
    public void gprsLockOpensAndTheMapShowsTheRide() {
        paidRider("0740000102");
        server.state().unlockDelayMs = 0;
        MainActivity ma = map();
        UnLockActivity unlock = unlockFromMap(ma, "10000000001");
        tickUntil(unlock::isFinishing);
        assertTrue(broadcast("unlocking_success"));
        assertTrue(server.state().bikes.get("10000000001").lockOpen);
        tickUntil(() -> ma.findViewById(R.id.ll_bike_use).getVisibility() == View.VISIBLE);
        assertEquals("10000000001", ((TextView) ma.findViewById(R.id.tx_use_bike_num)).getText().toString());
    }

    @Test
    public void bluetoothLockOpensInTheOrderTheScreenExpects() {
        paidRider("0740000103");
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:03");
        UnLockActivity unlock = open(unlockIntent("10000000003"), UnLockActivity.class);
        tickUntil(unlock::isFinishing);
        assertTrue(lock.open);
        // 锁的时间戳就是服务器给的开锁时间
        assertEquals(server.state().rides.get("0740000103").date, String.valueOf(lock.timestamp));
        assertEquals("80", unlock.getSharedPreferences("save_name", 0).getString("sp_lock_power", ""));
        assertEquals("C0:00:00:00:00:03", unlock.getSharedPreferences("save_name", 0).getString("sp_mac_address", ""));
        assertTrue(broadcast("unlocking_success"));
        // 开锁应答发给了锁
        assertEquals(0x06, lock.commands.get(lock.commands.size() - 1)[0]);
    }

    @Test
    public void oldRideDataInTheLockIsUploadedAndClearedBeforeUnlocking() {
        paidRider("0740000104");
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:0A");
        lock.hasOld = true;
        lock.timestamp = 1600000000L;
        lock.runTime = 300;
        UnLockActivity unlock = open(unlockIntent("10000000010"), UnLockActivity.class);
        tickUntil(unlock::isFinishing);
        assertTrue(lock.open);
        assertTrue(!lock.hasOld);
        assertEquals(0x05, lock.commands.get(3)[0]); // getOpenKey, getLockStatus, getOldData, clearData
    }

    @Test
    public void unlockPollTimesOutAfter120Answers() {
        paidRider("0740000105");
        server.state().unlockDelayMs = Long.MAX_VALUE / 2;
        UnLockActivity unlock = open(unlockIntent("10000000002"), UnLockActivity.class);
        tickUntil(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.unlock_time_out), dialogMessage());
        assertTrue(!server.state().bikes.get("10000000002").lockOpen);
        tickUntil(unlock::isFinishing); // 5 秒后自动关闭
    }

    @Test
    public void unlockRulesAnswerWithDialogs() {
        State.Account a = paidRider("0740000106");
        UnLockActivity unknown = open(unlockIntent("10000000099"), UnLockActivity.class);
        tickUntil(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.bike_number_not_exist), dialogMessage());
        ShadowAlertDialog.reset();

        State.Trip unpaid = new State.Trip();
        unpaid.id = "9001";
        unpaid.phone = a.phone;
        unpaid.number = "10000000005";
        unpaid.amount = 2;
        server.state().trips.add(unpaid);
        UnLockActivity unlock = open(unlockIntent("10000000001"), UnLockActivity.class);
        tickUntil(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.unpaid_orders), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(follow(unlock, TripListActivity.class));
    }
}
