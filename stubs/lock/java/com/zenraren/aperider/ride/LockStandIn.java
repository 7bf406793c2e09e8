// Stand-in for the bike's Bluetooth lock (a device that cannot be had here), on Robolectric's Bluetooth shadows.
package com.zenraren.aperider.ride;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in Bluetooth lock (test support, on Robolectric's Bluetooth shadows): a GATT device at one MAC with the lock
 * service (write + notify characteristic) that answers BLEService's commands in its byte format and reports a close.
 * Replies are notifications posted to the main looper, like radio events.
 */
public class LockStandIn {
    private static final byte KEY = 0x5A;
    public final String mac;
    public boolean open, hasOld;  // hasOld: a close report the app has not acknowledged
    public int power = 8, oldUid = 7, runTime;
    public long timestamp;        // of the last opening
    public final List<byte[]> commands = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    public LockStandIn(String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The rider closes the lock. */
    public void close(int runTime) {
        open = false;
        hasOld = true;
        this.runTime = runTime;
        reportClose();
    }

    /** Sends the pending close report (again, as the lock does until acknowledged). */
    public void reportClose() {
        notifyApp(ByteBuffer.allocate(14).put((byte) 8).put((byte) 0).putInt(runTime).putLong(timestamp).array());
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(uuid("fee7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("36f5"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid("36f6"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = s.getGattCallback();
        s.setGattCallback(new BluetoothGattCallback() { // the app's callback, and the lock hears each write
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                command(c.getValue().clone());
            }
        });
        gatt = g;
        handler.post(() -> s.notifyConnection(mac));
    }

    private void command(byte[] c) {
        commands.add(c);
        if (c[0] == 1) {
            notifyApp(new byte[]{1, KEY});
        } else if (c.length < 2 || c[1] != KEY) {
            return; // 没有 key 的命令不理会
        } else if (c[0] == 2) {
            notifyApp(ByteBuffer.allocate(12).put((byte) 2).put((byte) (open ? 0 : 1)).put((byte) power)
                    .put((byte) (hasOld ? 0 : 1)).putLong(timestamp).array());
        } else if (c[0] == 3) {
            notifyApp(ByteBuffer.allocate(17).put((byte) 3).putInt(oldUid).putInt(runTime).putLong(timestamp).array());
        } else if (c[0] == 4) {
            timestamp = ByteBuffer.wrap(c, 2, 8).getLong();
            open = true;
            notifyApp(ByteBuffer.allocate(10).put((byte) 4).put((byte) 0).putLong(timestamp).array());
        } else if (c[0] == 5) {
            hasOld = false;
            notifyApp(new byte[]{5});
        } else if (c[0] == 7) {
            hasOld = false; // 关锁记录已被确认
        }
    }

    private void notifyApp(byte[] value) {
        handler.post(() -> {
            if (isConnected()) {
                notify.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
    }
}
