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
 * Stand-in Bluetooth lock (test support, on Robolectric's Bluetooth shadows): a GATT device at one MAC with the
 * lock service (a write and a notify characteristic) that answers BLEService's commands in its byte format
 * (see BLEService) and reports a close. Replies come as notifications posted to the main looper, like radio events.
 */
public class LockStandIn {
    private static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte KEY = 0x5A;

    public final String mac;
    public boolean open;
    public int power = 8;
    public long timestamp;        // 最后一次开锁的时间戳
    public boolean hasOld;        // 未被确认的关锁记录
    public int oldUid = 7;
    public int runTime;
    public final List<byte[]> commands = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public LockStandIn(String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onConnect);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The rider closes the lock: it reports the close (and keeps it as old data until the app acknowledges). */
    public void close(int runTime) {
        open = false;
        hasOld = true;
        this.runTime = runTime;
        reportClose();
    }

    /** Sends the pending close report (again). */
    public void reportClose() {
        notifyApp(ByteBuffer.allocate(14).put((byte) 0x08).put((byte) 0).putInt(runTime).putLong(timestamp).array());
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notify);
        app = s.getGattCallback();
        s.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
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
        if (c[0] == 0x01) {
            notifyApp(new byte[]{0x01, KEY});
            return;
        }
        if (c.length < 2 || c[1] != KEY) {
            return; // 没有 key 的命令不理会
        }
        ByteBuffer b = ByteBuffer.wrap(c, 2, c.length - 2);
        switch (c[0]) {
            case 0x02:
                notifyApp(ByteBuffer.allocate(12).put((byte) 0x02).put((byte) (open ? 0 : 1)).put((byte) power)
                        .put((byte) (hasOld ? 0 : 1)).putLong(timestamp).array());
                break;
            case 0x03:
                notifyApp(ByteBuffer.allocate(17).put((byte) 0x03).putInt(oldUid).putInt(runTime)
                        .putLong(timestamp).array());
                break;
            case 0x04:
                timestamp = b.getLong();
                open = true;
                notifyApp(ByteBuffer.allocate(10).put((byte) 0x04).put((byte) 0).putLong(timestamp).array());
                break;
            case 0x05:
                hasOld = false;
                notifyApp(new byte[]{0x05});
                break;
            case 0x07:
                hasOld = false; // 关锁记录已被确认
                break;
            default:
                break;
        }
    }

    private void notifyApp(final byte[] value) {
        handler.post(() -> {
            if (isConnected()) {
                notify.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
    }
}
