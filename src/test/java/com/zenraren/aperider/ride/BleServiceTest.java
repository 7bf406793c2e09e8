/*
 * Runs BLEService against LockStandIn through one ride: connect, key, status, open, close, old
 * record, clear and disconnect. Every action is caught twice, by a LocalBroadcastManager receiver
 * and by an application receiver. next idles the main looper, then checks that the newest local
 * action is the expected one and returns its intent. At the end both lists must be equal, so each
 * event goes out both ways in the same order.
 */
package com.zenraren.aperider.ride;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.utils.bluetooth.BLEService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** BLEService's commands and the lock's notifications, in the order UnLockActivity and MainActivity use them. */
public class BleServiceTest extends ServerTest {
    /**
     * This prefix is shared by every action; both the filter entries and the expectations in next
     * append a suffix to it.
     */
    private static final String A = "com.zenraren.lockble.ACTION_BLE_";
    /**
     * The two lists record action names in arrival order, and last keeps the newest local intent
     * so that its extras can be read.
     */
    private final List<String> local = new ArrayList<>(), global = new ArrayList<>();
    private Intent last;

    private Intent next(String action) {
        // Idling lets posted work and broadcasts be delivered first; only the newest action is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(A + action, local.get(local.size() - 1));
        return last;
    }

    @Test
    public void commandsAndNotificationsFollowTheUnlockOrder() {
        LockStandIn lock = new LockStandIn("C0:00:00:00:00:01");
        IntentFilter filter = new IntentFilter();
        for (String a : "CONNECTED DISCONNECTED GET_DATA_TIME_OUT WRITE_NOTIFY GET_KEY LOCK_STATUS HAVE_OLD_DATA LOCK_CLEAR_DATA LOCK_OPEN_STATUS LOCK_CLOSE_STATUS".split(" ")) {
            filter.addAction(A + a);
        }
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
                last = intent;
            }
        }, filter);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                global.add(intent.getAction());
            }
        }, filter);
        BLEService service = Robolectric.setupService(BLEService.class);

        service.autoConnect(lock.mac);
        next("WRITE_NOTIFY");
        // Connecting broadcasts CONNECTED first and ends with WRITE_NOTIFY.
        assertEquals(A + "CONNECTED", local.get(0));
        // 5 s without the key: time-out, so that UnLockActivity reconnects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next("GET_DATA_TIME_OUT");

        service.getOpenKey();
        next("GET_KEY");
        service.getLockStatus();
        Intent status = next("LOCK_STATUS");
        assertEquals(1, status.getIntExtra("openStatus", -1));
        assertEquals(8, status.getIntExtra("power", -1));
        assertEquals(1, status.getIntExtra("hasOld", -1));
        service.setOpenLock(1700000000L, (byte) 1);
        Intent opened = next("LOCK_OPEN_STATUS");
        assertEquals(0, opened.getIntExtra("status", -1));
        assertEquals(1700000000L, opened.getLongExtra("timestamp", 0));
        // lock.commands keeps every command the service wrote. The first is the single byte 1. The
        // third fills 11 bytes: 4, then 0x5A, then the timestamp as eight big-endian bytes, then
        // 1.
        assertArrayEquals(new byte[]{1}, lock.commands.get(0));
        assertArrayEquals(ByteBuffer.allocate(11).put((byte) 4).put((byte) 0x5A).putLong(1700000000L).put((byte) 1)
                .array(), lock.commands.get(2));

        lock.close(420);
        // close(420) makes the lock report a close with run time 420, and the close status repeats
        // the open timestamp.
        Intent closed = next("LOCK_CLOSE_STATUS");
        assertEquals(0, closed.getIntExtra("status", -1));
        assertEquals(420, closed.getIntExtra("runTime", -1));
        assertEquals(1700000000L, closed.getLongExtra("timestamp", 0));
        // 未确认的关锁记录是旧数据：读出、清除
        service.getLockStatus();
        // The status now gives hasOld 0, yet getOldData still returns the close record with uid 7,
        // run time 420 and the open timestamp.
        assertEquals(0, next("LOCK_STATUS").getIntExtra("hasOld", -1));
        service.getOldData();
        Intent old = next("HAVE_OLD_DATA");
        assertEquals(7, old.getIntExtra("uid", -1));
        assertEquals(420, old.getIntExtra("runTime", -1));
        assertEquals(1700000000L, old.getLongExtra("timestamp", 0));
        service.clearData();
        next("LOCK_CLEAR_DATA");

        service.disconnect();
        next("DISCONNECTED");
        assertEquals(local, global); // MainActivity hears the same events globally
    }
}
