/*
 * Runs one unlock attempt for a bike. A server request returns the lock's MAC and a ride
 * timestamp, which are kept in the application object. The lock is then opened either by the
 * server, polled once a second, or over Bluetooth through the bound BLEService, whose steps arrive
 * as local broadcasts: connect, notify, key, lock status, optional old-data upload and clear, then
 * open. Whichever path succeeds first sets isTCP or isBLE, broadcasts "unlocking_success" with the
 * bike number and finishes. Failures go through showDialog, which halts polling and finishes after
 * five seconds.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.MyApplication;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.bean.BoundaryArea;
import com.zenraren.aperider.features.googlemap.bean.LockBean;
import com.zenraren.aperider.features.googlemap.service.MapService;
import com.zenraren.aperider.features.personal.activity.AccountActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.bluetooth.BLEService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 开锁等待界面
 */

public class UnLockActivity extends BaseActivity {
    private static final String TAG = "UnLockActivity";
    /**
     * Bike number from the launching intent; sent as "bikeNumber" in the unlock and poll requests
     * and as "number" in the old-data and ride-start uploads and the success broadcast.
     */
    private String number;
    private String curLat;
    private String curLng;
    private MyApplication myApplication;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private ProgressBar pbLock;
    private TextView txProgress;
    /**
     * Optional extra; the unlock request adds it only when it is non-empty.
     */
    private String inputNumber;
    /**
     * Displayed percentage. The random poll ticks and the Bluetooth steps keep it at or below 99.
     * Only a confirmed success sets it to 100.
     */
    private int progress = 0;
    /**
     * Number of poll replies with code 30010 so far; deblocking gives up with a timeout dialog
     * once this passes 120.
     */
    private int count = 0;
    /**
     * Set once a result dialog is shown, a close report ends the screen, or the activity is
     * destroyed. After that, deblocking schedules no more ticks and showDialog opens no second
     * dialog.
     */
    private boolean isPause = false;
    /**
     * True while an unlock is under way (server accepted it, or Bluetooth connected). While set,
     * the back key and title back button show a hint instead of leaving.
     */
    private boolean isOpen = false;
    /**
     * Null until onServiceConnected runs and again after the service disconnects; every Bluetooth
     * step calls through this reference.
     */
    private BLEService mBLEService = null;
    /**
     * Set after the lock's old data has been cleared. bleUnLock then sends the open command at
     * once instead of reconnecting.
     */
    private boolean isRepetition = false;

    /**
     * Set when the server answers 30001. A later lock-status report of an open lock for the same
     * timestamp then shows the in-use dialog instead of uploading a ride start.
     */
    private boolean isUse = false;

    /**
     * Marks success reported by the server poll (30005 or 30014). Together with isBLE, it ensures
     * only the first success path broadcasts to the main screen.
     */
    private boolean isTCP = false;


    /**
     * Marks success reported over Bluetooth (old data or close report matching the ride, or a
     * confirmed ride start); checked with isTCP before every success broadcast.
     */
    private boolean isBLE = false;
    /**
     * Intent extra parsed with Byte.parseByte and passed to each open-lock command along with the
     * ride timestamp.
     */
    private String outArea;

    /**
     * Guards setUnLockSuccess, so an open report arriving from both the open-status and
     * lock-status broadcasts uploads the ride start once.
     */
    private boolean isUploadUnlockSuccess = false;
    /**
     * City boundary from the unlock response; it goes into the success broadcast and stays null if
     * the response had none.
     */
    private BoundaryArea boundaryArea = null;
    /**
     * 藍牙連接
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBLEService = ((BLEService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLEService = null;
        }
    };
    /**
     * Message 0 is one poll tick and message 1 is the delayed finish set up by showDialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A tick adds 0 to 4 (nextInt(5)) and clamps at 99; e.g. 97 + 4 = 101 becomes
                    // 99. Once at 99 the bar stops moving, but the poll still runs.
                    if (progress < 99) {
                        progress = progress + new Random().nextInt(5);
                        if (progress > 99) {
                            progress = 99;
                        }
                        setProgressValue(progress);
                    }
                    // Each tick issues one poll. deblocking schedules the next tick only after a
                    // 30010 reply, so requests never overlap.
                    deblocking();
                    break;
                case 1:
                    //开锁失败延迟5秒后自动返回页面
                    Log.i(TAG, "handleMessage: 开锁失败延迟5秒后自动结束界面返回");
                    // Clears any other pending finish message before this one ends the activity.
                    handler.removeMessages(1);
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void init() {
        // Intent extras are read here. Lat/lng go into the unlock request as strings, so a missing
        // extra is sent as the text "null".
        myApplication = (MyApplication) getApplication();
        number = getIntent().getStringExtra("number");
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
        outArea = getIntent().getStringExtra("outArea");
        inputNumber = getIntent().getStringExtra("inputNumber");
    }

    @Override
    protected void initView() {

        // Order matters: the receiver is registered before the service starts and before
        // initBluetooth fires the unlock request, so no lock broadcast sent during the flow is
        // lost.
        baseTitleText.setText(R.string.title_activity_un_lock);
        txProgress = (TextView) findViewById(R.id.tx_progress);
        pbLock = (ProgressBar) findViewById(R.id.pb_lock);

        //初始化廣播
        initBroadCast();
        //初始化藍牙服務
        initService();
        //初始化藍牙
        initBluetooth();


    }


    /**
     * 广播来接收数据
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Each branch is one step of the Bluetooth handshake. Most call setBLEProgress and then
        // ask the service for the next step, whose reply arrives here as the next action.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Connecting alone counts as an unlock in progress, so leaving the screen is blocked
            // from here on.
            if ("com.zenraren.lockble.ACTION_BLE_CONNECTED".equals(intent.getAction())) {
                setBLEProgress();
                //藍牙连接
                isOpen = true;
                Log.i(TAG, "onReceive: 蓝牙连接");

            } else if ("com.zenraren.lockble.ACTION_BLE_DISCONNECTED".equals(intent.getAction())) {
                //藍牙断开
                Log.i(TAG, "onReceive: 蓝牙断开");

            } else if ("com.zenraren.lockble.ACTION_BLE_GET_DATA_TIME_OUT".equals(intent.getAction())) {
                // If the lock's data does not arrive in time, the link is dropped and rebuilt to
                // the same MAC, which restarts the chain from the connect step.
                Log.i(TAG, "onReceive: 获取设备数据超时,5秒后检查还未获取到设备数据,先断开再重新连接");
                //获取设备信息超时
                mBLEService.disconnect();
                mBLEService.autoConnect(myApplication.mac);
            } else if ("com.zenraren.lockble.ACTION_BLE_WRITE_NOTIFY".equals(intent.getAction())) {
                // Notifications are ready, so the session key can be requested; its arrival
                // triggers the lock-status query below.
                setBLEProgress();
                //注册了通知
                Log.i(TAG, "onReceive: 注册了通知，准备获取key");
                mBLEService.getOpenKey();
            } else if ("com.zenraren.lockble.ACTION_BLE_GET_KEY".equals(intent.getAction())) {
                setBLEProgress();
                Log.i(TAG, "onReceive: 获取到KEY ，去获取锁状态");
                //获取到KEY ，去获取锁状态
                mBLEService.getLockStatus();
            } else if ("com.zenraren.lockble.ACTION_BLE_HAVE_OLD_DATA".equals(intent.getAction())) {
                // Old ride data was read from the lock after a status report with hasOld == 0.
                setBLEProgress();
                Log.i(TAG, "onReceive: 获取到 旧数据 ");
                //获取到锁的状态,有旧数据，去上传旧数据
                int uid = intent.getIntExtra("uid", 0);
                int runTime = intent.getIntExtra("runTime", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);


                Log.i(TAG, "onReceive: runtime=" + runTime);
                Log.i(TAG, "onReceive: timestamp=" + timestamp);
                Log.i(TAG, "onReceive: uid=" + uid);
                // The timestamp equals the ride date the server gave, so this data is the ride
                // just started; the main screen is told once, with its run time. For example
                // timestamp 1500 with dateTime "1500" takes this branch, while 1400 is uploaded as
                // an earlier ride.
                if (timestamp == Long.parseLong(myApplication.dateTime)) {
                    if (!isTCP && !isBLE) {
                        isBLE = true;
                        sendBroadCastMain("" + runTime, "" + timestamp);
                    }
                } else {
                    // An earlier ride's data is uploaded. On success the lock is cleared, which
                    // leads to ACTION_BLE_LOCK_CLEAR_DATA and a fresh unlock request.
                    setOldBikeData(uid, timestamp, runTime);
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_LOCK_OPEN_STATUS".equals(intent.getAction())) {
                setBLEProgress();
                Log.i(TAG, "onReceive: 接受到开锁成功 广播");
                // Both extras default to 0, so a broadcast without "status" is treated as opened.
                int status = intent.getIntExtra("status", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);


                Log.i(TAG, "onReceive: timestamp=" + timestamp);
                Log.i(TAG, "onReceive: status=" + status);
                // Status 0 means opened; any other value clears isOpen and ends with the
                // unlock-failed dialog.
                if (status == 0) {
                    //保险锁仅上传一次
                    if (!isUploadUnlockSuccess) {
                        isUploadUnlockSuccess = true;
                        //上传锁已经开锁成功
                        setUnLockSuccess(timestamp);
                    }
                } else {
                    isOpen = false;
                    showDialog(getString(R.string.unlock_failed));
                }


            } else if ("com.zenraren.lockble.ACTION_BLE_LOCK_STATUS".equals(intent.getAction())) {
                setBLEProgress();
                Log.i(TAG, "onReceive: 获取到锁状态");

                //获取到锁状态
                int openStatus = intent.getIntExtra("openStatus", 1);
                int power = intent.getIntExtra("power", 0);
                int hasOld = intent.getIntExtra("hasOld", 1);
                long time = intent.getLongExtra("timestamp", 0);


                Log.i(TAG, "onReceive: localLockStatus=" + openStatus);
                Log.i(TAG, "onReceive: power=" + power);
                Log.i(TAG, "onReceive: timestamp=" + time);

                // Power is stored scaled by ten as a string, e.g. 7 becomes "70". Later ride-start
                // and old-data uploads read it from "sp_lock_power".
                saveSpValue("sp_lock_power", power * 10 + "");
                // hasOld 0 means data is waiting; the lock must be read and cleared before it is
                // opened.
                if (hasOld == 0) {

                    Log.i(TAG, "onReceive: 获取到锁状态 , 有旧数据");
                    //有旧数据存在
                    //有旧数据请求
                    mBLEService.getOldData();
                } else {
                    //无旧数据
                    Log.i(TAG, "onReceive: 获取到锁状态 , 无旧数据");
                    // The lock's timestamp matches this ride's date, so the lock may already be
                    // open for it. openStatus 0 then counts as open and no open command is sent.
                    if (time == Long.parseLong(myApplication.dateTime)) {
                        if (openStatus == 0) {

                            if (isUse) { //车正在使用中
                                isOpen = false;
                                showDialog(getString(R.string.bicycle_is_in_use));
                            } else {
                                //保险锁仅上传一次
                                if (!isUploadUnlockSuccess) {
                                    isUploadUnlockSuccess = true;
                                    //上传锁已经开锁成功
                                    setUnLockSuccess(time);
                                }

                            }


                        } else {
                            //去开锁
                            saveSpValue("sp_mac_address", myApplication.mac);
                            // The lock is closed for this ride: the MAC is saved and the open
                            // command carries the ride timestamp and the area byte.
                            mBLEService.setOpenLock(Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));


                        }
                    } else {
                        // The lock's timestamp belongs to another ride, so it is opened for the
                        // new one regardless of its reported state.
                        saveSpValue("sp_mac_address", myApplication.mac);
                        mBLEService.setOpenLock(Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
                    }
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_LOCK_CLEAR_DATA".equals(intent.getAction())) {
                setBLEProgress();
                Log.i(TAG, "onReceive: 清除旧数据 成功");
                //清除数据成功
                isRepetition = true;
                unlock();
            } else if ("com.zenraren.lock.ble.gprs.ACTION_BLE_STATE_ON".equals(intent.getAction())) {
                //检测到系统 蓝牙开启
                Log.i(TAG, "onReceive: 检测到系统 蓝牙开启");
                // Resumes the Bluetooth path after the user enabled Bluetooth from
                // isOpenBlueDialog. It does so only when the unlock response already supplied a
                // MAC.
                if (!TextUtils.isEmpty(myApplication.mac)) {
                    bleUnLock();
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_LOCK_CLOSE_STATUS".equals(intent.getAction())) {
                //再开锁界面接收到设备关锁指令
                Log.i(TAG, "onReceive: 开锁界面接收到设备关锁指令");
                int status = intent.getIntExtra("status", 0);
                int runTime = intent.getIntExtra("runTime", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);


                Log.i(TAG, "onReceive: runTime=" + runTime);
                Log.i(TAG, "onReceive: status=" + status);
                Log.i(TAG, "onReceive: timestamp=" + timestamp);

                // A close report with status 0 before any success means the ride on this lock has
                // ended. Polling stops, isPause blocks further ticks, and the main screen gets the
                // run time and timestamp.
                if (status == 0 && !isTCP && !isBLE) {
                    handler.removeMessages(0);

                    isPause = true;
                    isBLE = true;
                    sendBroadCastMain("" + runTime, "" + timestamp);
                }


            }
        }
    };

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app process reach
     * the receiver; onDestroy unregisters it.
     */
    private void initBroadCast() {
        // 注冊通知
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenraren.lockble.ACTION_BLE_WRITE_NOTIFY");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_GET_KEY");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_HAVE_OLD_DATA");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_LOCK_OPEN_STATUS");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_LOCK_STATUS");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_LOCK_CLEAR_DATA");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_CONNECTED");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_DISCONNECTED");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_GET_DATA_TIME_OUT");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_DISCONNECTED");
        filter.addAction("com.zenraren.lock.ble.gprs.ACTION_BLE_STATE_ON");
        filter.addAction("com.zenraren.lockble.ACTION_BLE_LOCK_CLOSE_STATUS");


        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void initService() {
        Intent gattService = new Intent(this, BLEService.class);
        // Started as well as bound, so the service's lifetime is not tied only to this binding.
        // BIND_AUTO_CREATE creates it if needed, and the connection arrives later, asynchronously.
        startService(gattService);
        bindService(gattService, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙适配器
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Sends the first server unlock request; everything else in the screen follows from its
        // reply.
        unlock();
    }

    //判断蓝牙是否打开
    private boolean isOpenBlue() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    //跳转提示开启蓝牙
    private void isOpenBlueDialog() {

        // A dialog is not shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.bluetooth_to_sweep_yards));

        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击确定，跳到蓝牙开启界面
                Intent in = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 asks the system to turn on Bluetooth. The flow then resumes from
                // the ACTION_BLE_STATE_ON branch of the receiver.
                startActivityForResult(in, 1);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key in both branches, so the default back handling
        // never runs here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOpen) {
                CommonUtils.hintDialog(this, getString(R.string.do_not_return));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        //返回键
        if (v.getId() == R.id.title_left_layout) {
            // Same rule as the back key: an unlock in progress is not abandoned from the title
            // bar.
            if (isOpen) {
                CommonUtils.hintDialog(this, getString(R.string.do_not_return));
            } else {
                finish();
            }

        }

    }


    // 发起开锁请求
    private void unlock() {
        // Request fields: the saved token, sent as the text "null" when none is stored; the bike
        // number; the start position; and inputNumber when given.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30004");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", number);
        //--纬度
        map.put("startLat", "" + curLat);
        //--经度
        map.put("startLng", "" + curLng);
        if (!TextUtils.isEmpty(inputNumber)) {
            map.put("inputNumber", inputNumber);
        }

        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        MapService service = retrofit.create(MapService.class);
        service.unlocking(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                // Retrofit gives a null body for non-2xx replies; routing that to onFailure lets
                // CommonUtils.serviceError handle it like a network error.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                Log.i(TAG, "3004 POST请求 " + jsonObject.toString());
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {


                        // A 200 means the server accepted the unlock. Back navigation is locked,
                        // and the in-use state from any earlier 30001 reply is cleared.
                        isOpen = true;
                        isUse = false;

                        LockBean lockBean = gson.fromJson(((JSONObject) jsonObject.get("data")).toString(), LockBean.class);
                        myApplication.mac = lockBean.getMac();


                        Crashlytics.log(Log.DEBUG, TAG, "unlock(): myApplication.date = " + lockBean.getDate());


                        // Ride date from the server. It is shared through the application object
                        // and later compared, as a long, with the lock's timestamps and sent in
                        // open commands.
                        myApplication.dateTime = lockBean.getDate();

                        //根據TCP連接情況執行開鎖,BLE不連接或 目前狀態直接與後台連接
                        if ("0".equals(lockBean.getTcpConnected())) {              //TCP未連接
                            if (!isOpenBlue()) {                                        //BLE未開啟
                                unLockFail(myApplication.dateTime);                     //調用fail Interface
                                return;
                            }
                        }
                        //保存红包车区域id
                        if (lockBean.getRedpackRule() != null) {
                            saveSpValue("sp_red_bike_area_id", lockBean.getRedpackRule().getArea_ids());

                        }
                        if (lockBean.getCityVo() != null) {
                            boundaryArea = lockBean.getCityVo();
                        }


                        // Data "1" starts both paths at once: server polling through deblocking
                        // and, when a MAC is known, the Bluetooth connection. Data "0" ends with
                        // the wrong-number dialog.
                        if ("1".equals(lockBean.getData())) {
                            //开锁弹出进度条
                            deblocking();
                            if (!TextUtils.isEmpty(myApplication.mac)) {
                                //----先保存到缓存
                                saveSpValue("sp_mac_address", myApplication.mac);
                                //判断蓝牙 保存缓存记录
                                if (!isOpenBlue()) {
                                    isOpenBlueDialog();
                                } else {
                                    bleUnLock();
                                }
                            }

                        } else if ("0".equals(lockBean.getData())) {
                            showDialog(getResources().getString(R.string.bike_numbers_wrong));
                        }
                    } else if (code == 201) { //不在服务区
                        showDialog(getResources().getString(R.string.in_the_location));
                    } else if (code == 202) {//.bike_sn不存在
                        showDialog(getResources().getString(R.string.bike_number_not_exist));
                    } else if (code == 30001) {//自行车正在使用中
                        // Here mac and date come from the top level of the reply, not from "data".
                        // With a MAC present, the app connects straight to the lock without
                        // polling, and isUse decides how an open lock is treated.
                        isUse = true;

                        String mac = "";
                        String date = "";
                        if (jsonObject.has("mac")) {
                            mac = jsonObject.getString("mac");
                        }
                        if (jsonObject.has("date")) {
                            date = jsonObject.getString("date");
                        }

                        if (TextUtils.isEmpty(mac)) {

                            //弹出提示框 提示骑行中
                            showDialog(getString(R.string.bicycle_is_in_use));
                        } else {
                            myApplication.mac = mac;
                            Crashlytics.log(Log.DEBUG, TAG, "CallBack/onResponse: myApplication.date = " + date);
                            myApplication.dateTime = date;
                            // The Bluetooth state is checked directly instead of via isOpenBlue;
                            // without Bluetooth the screen ends with a dialog asking to turn it
                            // on.
                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                mBLEService.autoConnect(myApplication.mac);
                            } else {
                                showDialog(getString(R.string.open_the_bluetooth));
                            }
                        }

                    } else if (code == 30002) {//自行车已被损坏
                        showDialog(getResources().getString(R.string.bicycle_has_been_damaged));
                    } else if (code == 30003) {//自行车不可用已做报废处理
                        showDialog(getResources().getString(R.string.bicycle_has_been_scrapped));
                    } else if (code == 30004) {//自行车已被预约
                        showDialog(getResources().getString(R.string.bicycle_has_been_reservation));
                    } else if (code == 30005) {//开锁成功
                        // This unlock reply already confirms the bike is open. The success
                        // broadcast goes out without boundary, run time or timestamp, and the
                        // screen closes.
                        setProgressValue(100);

                        Intent in = new Intent();
                        in.setAction("unlocking_success");
                        in.putExtra("number", number);
                        sendBroadcast(in);
                        finish();
                    } else if (code == 30006) { //有自行车预约
                        showDialog(getResources().getString(R.string.has_a_bike_of_appointment));
                    } else if (code == 30007) {//未通过认证
                        // The dialog is only built while the activity is running; otherwise the
                        // reply is dropped.
                        if (!isRunning()) return;
                        Crashlytics.log(Log.DEBUG, TAG, "unlock(): code == 30007 Activity resumed");
                        //弹出提示框
                        AlertDialog.Builder builder = new AlertDialog.Builder(UnLockActivity.this);
                        builder.setMessage(R.string.not_through_the_certification);
                        //跳转到账户认证
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //点击确定
                                dialog.dismiss();
                                //跳转到账户认证
                                startActivity(new Intent(UnLockActivity.this, AccountActivity.class));
                                finish();

                            }
                        });
                        builder.create().show();


                    } else if (code == 30008) {// 余额不足
                        showDialog(getResources().getString(R.string.not_sufficient_funds));
                    } else if (code == 30009) {//有未支付的订单
                        // The OK button opens the trip list and closes this screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(UnLockActivity.this);
                        builder.setMessage(R.string.unpaid_orders);
                        builder.setPositiveButton(getResources().getString(R.string.countersign), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(UnLockActivity.this, TripListActivity.class));
                                finish();
                            }
                        });
                        builder.create().show();

                    } else if (code == 30011) { //正在使用其他车辆
                        showDialog(getResources().getString(R.string.you_have_use_other_bike));
                    } else if (code == 30018) {
                        //电量不足
                        showDialog(getString(R.string.low_battery));
                    } else {
                        // Any other code is passed to the shared handler with this screen's tag.
                        CommonUtils.onFailure(UnLockActivity.this, code, TAG);

                    }

                } catch (JSONException e) {
                    // A reply missing "code" or "data" is only logged, which leaves the screen
                    // waiting.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnLockActivity.this, t);
            }
        });
    }

    /**
     * 去蓝牙开锁
     */
    private void bleUnLock() {
        // On the first pass this connects to the lock, which starts the broadcast chain. After old
        // data was cleared, the connection exists and the open command goes out directly with the
        // new ride date.
        if (isRepetition) {
            mBLEService.setOpenLock(Long.parseLong(myApplication.dateTime), Byte.parseByte(outArea));
        } else {
            mBLEService.autoConnect(myApplication.mac);
        }
    }

    // 开锁失败
    private void unLockFail(String date) {
        // Reports the failed unlock for the given ride date. Both data values end in the same
        // unlock-failed dialog, so the reply only matters for the code.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30024");
        map.put("token", sp.getString("token", "null"));
        map.put("date", date);

        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        MapService service = retrofit.create(MapService.class);
        service.closeUnlocking(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject res = response.body();
                if (res == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "调用开锁失败接口成功: " + res.toString());
                try {
                    int code = res.getInt("code");
                    if (code == 200) {

                        String data = res.getString("data");
                        if ("1".equals(data)) {
                            showDialog(getString(R.string.unlock_failed));
                        } else {
                            showDialog(getString(R.string.unlock_failed));
                        }
                    } else {
                        CommonUtils.onFailure(UnLockActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnLockActivity.this, t);
            }
        });
    }


    private void saveSpValue(String name, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers later in this flow see the value.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.apply();
    }

    private void showDialog(String info) {
        // Stopping the poll and dropping the Bluetooth link happen on every call, even when a
        // dialog is already showing.
        handler.removeMessages(0);
        if (mBLEService != null) {
            mBLEService.disconnect();
        }

        // Only the first call shows a dialog. Later calls, and calls after a close report or
        // onDestroy, return here.
        if (isPause) {
            return;
        }
        isPause = true;
        //5秒后结束界面
        handler.sendEmptyMessageDelayed(1, 5000);
        Log.i(TAG, "showDialog: 发送了延迟5秒之后结束页面");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(info);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Pressing OK cancels the pending auto-finish before closing.
                handler.removeMessages(1);
                finish();
            }
        });
        builder.create().show();


    }

    /**
     * One server poll of the lock state. It uses the same request type as unlock() but without
     * position fields, and a 30010 reply schedules the next tick.
     */
    private void deblocking() {

        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30004");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", number);

        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        MapService mapService = retrofit.create(MapService.class);
        mapService.deblocking(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "3004 GET 请求" + response.body().toString());
                try {
                    int code = jsonObject.getInt("code");
                    // Code 202 ends the attempt: the Bluetooth link is dropped and the
                    // unlock-failed dialog is shown.
                    if (code == 202) {
                        isOpen = false;


                        mBLEService.disconnect();
                        //提示不能连接
                        showDialog(getString(R.string.unlock_failed));
                        return;
                    } else if (code == 30005) {
                        // Server success. Code 30005 sends no timestamp, while 30014 passes this
                        // ride's date; either way only the first success path notifies the main
                        // screen.
                        if (!isTCP && !isBLE) {
                            isTCP = true;
                            sendBroadCastMain("", "");
                        }

                    } else if (code == 30014) {
                        if (!isTCP && !isBLE) {
                            isTCP = true;
                            sendBroadCastMain("", myApplication.dateTime);
                        }
                    } else if (code == 30010) {
                        count++;

                        // The attempt times out when the 121st 30010 reply arrives, that is after
                        // about two minutes of one-second ticks plus request time.
                        if (count > 120) {
                            showDialog(getResources().getString(R.string.unlock_time_out));
                        } else {
                            // No tick is scheduled once a dialog, close report or onDestroy has
                            // set isPause, which ends the polling loop.
                            if (!isPause) {
                                handler.sendEmptyMessageDelayed(0, 1000);
                            }

                        }

                    } else {
                        CommonUtils.onFailure(UnLockActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnLockActivity.this, t);
            }
        });

    }

    //发送广播给主页面
    private void sendBroadCastMain(String runTime, String timestamp) {
        // Sets the bar to 100 and sends a global broadcast with the bike number, the boundary and
        // the run time and timestamp strings (empty when unknown). Finishing makes this the last
        // step of every success path.
        Log.i(TAG, "sendBroadCastMain: 跳转界面成功");
        setProgressValue(100);
        Intent in = new Intent();
        in.setAction("unlocking_success");
        in.putExtra("number", number);
        in.putExtra("boundaryArea", boundaryArea);
        in.putExtra("runTime", runTime);
        in.putExtra("timestamp", timestamp);
        sendBroadcast(in);
        finish();
    }

    //有旧数据就后台上传
    private void setOldBikeData(int uid, long dataTime, int runTime) {
        // Uploads an earlier ride found on the lock, with its user id, timestamp and run time, and
        // the last stored lock power when there is one.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30018");
        map.put("token", sp.getString("token", "null"));
        map.put("number", number);
        map.put("uid", uid + "");
        map.put("date", dataTime + "");
        map.put("runTime", runTime + "");

        String power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(power)) {
            map.put("power", power);
        }

        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        MapService mapService = retrofit.create(MapService.class);
        mapService.runEnd(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    // Codes 200 and 202 both clear the lock's stored data. That triggers the
                    // clear-data broadcast and a fresh unlock request; any other code leaves the
                    // data on the lock.
                    if (code == 200) {
                        // 提示上传数据成功
                        Log.i(TAG, "onResponse: 上传旧数据成功");

                        mBLEService.clearData();
                    } else if (code == 202) {
                        Log.i(TAG, "onResponse: 上传旧数据成功");
                        mBLEService.clearData();
                    } else {
                        CommonUtils.onFailure(UnLockActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnLockActivity.this, t);
            }
        });

    }

    //上传服务器开锁成功
    private void setUnLockSuccess(long runStartTime) {
        // Tells the server the ride began at the lock's timestamp, with the stored power if any;
        // only data "1" in a 200 reply counts as confirmed.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30017");
        map.put("token", sp.getString("token", "null"));
        map.put("date", runStartTime + "");
        map.put("number", number);

        String power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(power)) {
            map.put("power", power);
        }

        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());

        MapService mapService = retrofit.create(MapService.class);
        mapService.runStart(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "onResponse: 66666666666666向服务器上传开锁成功  " + response.body().toString());
                try {
                    int code = jsonObject.getInt("code");

                    if (code == 200) {
                        String status = jsonObject.getString("data");
                        if ("1".equals(status)) {
                            //防止重复通知主页面
                            if (!isTCP && !isBLE) {
                                isUploadUnlockSuccess = true;
                                isBLE = true;
                                Log.i(TAG, "onResponse: 通知服务器开锁成功");
                                //发送开锁成功回应
                                mBLEService.sendOpenResponse();
                                //通知主页面成功
                                sendBroadCastMain("", "");
                            }

                        } else {
                            Log.i(TAG, "onResponse: 通知服务器开锁成功失败！！");
                        }
                    } else {
                        CommonUtils.onFailure(UnLockActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(UnLockActivity.this, t);
            }
        });

    }

    //显示通知后进度条效果
    private void setBLEProgress() {
        // Each Bluetooth step adds 20, clamped at 99: from 0 the bar reads 20, 40, 60, 80, then 99
        // after the fifth step.
        if (progress < 99) {
            progress = progress + 20;
            if (progress > 99) {
                progress = 99;
            }
            setProgressValue(progress);
        }
    }

    private void setProgressValue(int value) {
        //--设置字体进度
        txProgress.setText(String.format("%s%%", value));
        //--设置进度条
        pbLock.setProgress(value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isPause is set before the messages are removed, so a poll reply still in flight cannot
        // schedule a new tick after the screen is gone.
        isPause = true;
        handler.removeMessages(0);
        handler.removeMessages(1);
        // Unbinding pairs with bindService in initService and unregistering pairs with
        // initBroadCast.
        unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_unlock;
    }

}
