/*
 * Keeps at most one GATT connection to a lock, finds the lock's write and notify characteristics,
 * and turns each incoming notification into a broadcast. Clients bind through LocalBinder and call
 * autoConnect. Replies can arrive only after the notify-enabled broadcast, and getOpenKey must
 * come before the other commands, because each of those carries the key from the 0x01 reply. A
 * five-second timer started on connection reports a timeout unless the key reply or a disconnect
 * cancels it. When system Bluetooth turns on, the service reconnects to the remembered MAC after
 * one second if no connection exists.
 */
package com.zenraren.aperider.utils.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 蓝牙锁服务：按 MAC 连接锁，打开通知，写入命令，解析锁的通知并广播（本地 + 全局）。
 * <p>
 * 帧格式（大端）：第 1 字节为命令号，命令里第 2 字节为 getOpenKey 得到的 key。
 * 命令：0x01 取 key；0x02 取锁状态；0x03 取旧数据；0x04 开锁 [时间戳 8][区域 1]；0x05 清旧数据；
 * 0x06 开锁应答；0x07 关锁应答。
 * 通知：0x01 [key]；0x02 [开关 1][电量 1][旧数据 1][时间戳 8]；0x03 [uid 4][骑行时间 4][时间戳 8]；
 * 0x04 [状态 1][时间戳 8]；0x05 清除完成；0x08 关锁 [状态 1][骑行时间 4][时间戳 8]。
 */
public class BLEService extends Service {
    private static final String TAG = "BLEService";
    /**
     * Prefix for most broadcast actions; receivers must match the full string, for example ACTION
     * + "ACTION_BLE_GET_KEY".
     */
    private static final String ACTION = "com.zenraren.lockble.";
    /**
     * The lock's GATT service, which holds one characteristic for writing commands and one for
     * notifications.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * at the lock.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds allowed between connecting and receiving the key reply.
     */
    private static final long GET_DATA_TIME_OUT = 5000;

    /** 要连接（或已连接）的锁的 MAC */
    public String scanForStemMAC;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current connection, null when idle. A non-null value also covers a connect still in
     * progress, which autoConnect checks to skip repeats.
     */
    private BluetoothGatt gatt;
    /**
     * Set only after service discovery finds the lock service, so commands sent before that are
     * logged and dropped.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Key from the last 0x01 notification. Every command except getOpenKey embeds it as the second
     * byte, so getOpenKey must succeed first.
     */
    private byte key;

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Posted on connect and removed by the key reply or by a disconnect, so the timeout broadcast
     * means no key arrived within five seconds.
     */
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            send(new Intent(ACTION + "ACTION_BLE_GET_DATA_TIME_OUT"));
        }
    };

    // 系统蓝牙开关
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                send(new Intent("com.zenraren.lock.ble.gprs.ACTION_BLE_STATE_ON"));
                // 主界面收到广播后设置 scanForStemMAC，再去连接
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After one second, reconnects to the remembered MAC only when no
                        // connection exists.
                        if (gatt == null && !TextUtils.isEmpty(scanForStemMAC)) {
                            autoConnect(scanForStemMAC);
                        }
                    }
                }, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's lifetime and unregistered in onDestroy.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        // Drops any connection so the GATT client is not left open after the service ends.
        disconnect();
        super.onDestroy();
    }

    /** 连接锁 */
    public void autoConnect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (gatt != null) {
            // Same MAC as the current connection: there is nothing to do, even if it is still
            // connecting.
            if (mac.equals(gatt.getDevice().getAddress())) {
                return;
            }
            // A different MAC closes the old link first. disconnect clears scanForStemMAC, which
            // is why it is set again only further down.
            disconnect();
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Without an adapter, or with Bluetooth off, returns without connecting or storing the
        // MAC.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        scanForStemMAC = mac;
        Log.i(TAG, "autoConnect: " + mac);
        // autoConnect false asks for a direct connection now; progress arrives through callback.
        gatt = adapter.getRemoteDevice(mac).connectGatt(this, false, callback);
    }

    public void disconnect() {
        handler.removeCallbacks(timeOut);
        scanForStemMAC = null;
        if (gatt != null) {
            // Fields are cleared before disconnecting, so the later STATE_DISCONNECTED callback
            // sees a different gatt and does not close it a second time.
            BluetoothGatt g = gatt;
            gatt = null;
            writeCharacteristic = null;
            g.disconnect();
            g.close();
        }
    }

    public void getOpenKey() {
        write(new byte[]{0x01});
    }

    public void getLockStatus() {
        write(new byte[]{0x02, key});
    }

    public void getOldData() {
        write(new byte[]{0x03, key});
    }

    public void setOpenLock(long timestamp, byte outArea) {
        // Eleven bytes, big-endian: command, key, 8-byte timestamp and area flag.
        write(ByteBuffer.allocate(11).put((byte) 0x04).put(key).putLong(timestamp).put(outArea).array());
    }

    public void clearData() {
        write(new byte[]{0x05, key});
    }

    public void sendOpenResponse() {
        write(new byte[]{0x06, key});
    }

    public void setLockResponse() {
        write(new byte[]{0x07, key});
    }

    private void write(byte[] value) {
        // Commands sent with no connection, or before services are discovered, are logged and
        // dropped; there is no queue or retry.
        if (gatt == null || writeCharacteristic == null) {
            Log.i(TAG, "write: not connected");
            return;
        }
        writeCharacteristic.setValue(value);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                send(new Intent(ACTION + "ACTION_BLE_CONNECTED"));
                // Starts the key timer as soon as the link is up, before the services are known.
                handler.postDelayed(timeOut, GET_DATA_TIME_OUT);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(timeOut);
                // Closes only the connection this service still owns; one already released by
                // disconnect() was closed there.
                if (g == gatt) {
                    gatt = null;
                    writeCharacteristic = null;
                    g.close();
                }
                // Broadcast for any disconnect, including one requested through disconnect().
                send(new Intent(ACTION + "ACTION_BLE_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // Without the lock service the link stays open, but no commands can be written.
            if (service == null) {
                Log.i(TAG, "onServicesDiscovered: no lock service");
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Notifications need both the local enable and the CCCD write to the lock.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Broadcast only on success; from this point on, replies from the lock can arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(new Intent(ACTION + "ACTION_BLE_WRITE_NOTIFY"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            parse(characteristic.getValue());
        }
    };

    /** 解析锁的通知 */
    private void parse(byte[] value) {
        // Empty frames are ignored.
        if (value == null || value.length == 0) {
            return;
        }
        // The buffer starts after the command byte and reads big-endian, which is the ByteBuffer
        // default.
        ByteBuffer b = ByteBuffer.wrap(value, 1, value.length - 1);
        Intent intent;
        switch (value[0]) {
            case 0x01:
                // Stores the key and stops the timeout before broadcasting.
                key = b.get();
                handler.removeCallbacks(timeOut);
                intent = new Intent(ACTION + "ACTION_BLE_GET_KEY");
                break;
            case 0x02:
                intent = new Intent(ACTION + "ACTION_BLE_LOCK_STATUS");
                // Bytes are signed, so values above 0x7F arrive as negatives. A 0x02 frame carries
                // 12 bytes: the command, three single bytes and the 8-byte timestamp.
                intent.putExtra("openStatus", (int) b.get());
                intent.putExtra("power", (int) b.get());
                intent.putExtra("hasOld", (int) b.get());
                intent.putExtra("timestamp", b.getLong());
                break;
            case 0x03:
                intent = new Intent(ACTION + "ACTION_BLE_HAVE_OLD_DATA");
                // This frame has 17 bytes: command, 4-byte uid, 4-byte ride time and 8-byte
                // timestamp.
                intent.putExtra("uid", b.getInt());
                intent.putExtra("runTime", b.getInt());
                intent.putExtra("timestamp", b.getLong());
                break;
            case 0x04:
                intent = new Intent(ACTION + "ACTION_BLE_LOCK_OPEN_STATUS");
                intent.putExtra("status", (int) b.get());
                intent.putExtra("timestamp", b.getLong());
                break;
            case 0x05:
                intent = new Intent(ACTION + "ACTION_BLE_LOCK_CLEAR_DATA");
                break;
            case 0x08:
                intent = new Intent(ACTION + "ACTION_BLE_LOCK_CLOSE_STATUS");
                intent.putExtra("status", (int) b.get());
                intent.putExtra("runTime", b.getInt());
                intent.putExtra("timestamp", b.getLong());
                break;
            // Unknown command bytes are logged and not broadcast; 0x06 and 0x07 are not handled
            // here.
            default:
                Log.i(TAG, "parse: unknown " + value[0]);
                return;
        }
        send(intent);
    }

    /** 开锁界面用本地广播，主界面用全局广播：两种都发 */
    private void send(Intent intent) {
        Log.i(TAG, "send: " + intent.getAction());
        // Sent twice: once in-process through LocalBroadcastManager, and once as a system
        // broadcast limited to this package. The copy keeps setPackage from changing the local
        // intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendBroadcast(new Intent(intent).setPackage(getPackageName()));
    }
}
