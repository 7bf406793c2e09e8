/*
 * Runs the main map screen of a bike-rental app: it shows nearby bikes, parking and restricted
 * areas, lets a logged-in user reserve a bike or scan to unlock one, and follows the ride until
 * the lock closes. Server calls go through RetrofitHttp and MapService with a requestType code and
 * the saved token. Each response moves the screen between idle, reserved, riding and ended, which
 * are held in bikeState, isRiding and the panel visibilities. A Handler runs the timed work: the
 * reservation countdown, ride-path uploads every 5 seconds, throttled map refreshes and delayed
 * Bluetooth disconnects. A private BroadcastReceiver feeds in unlock, map-move and lock events,
 * and flags such as callUnlocking and isUnLockClose keep the upload loop and the close-lock
 * request from starting twice.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenraren.aperider.MyApplication;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.googlemap.BikeRenderer;
import com.zenraren.aperider.features.googlemap.MyItem;
import com.zenraren.aperider.features.googlemap.Route;
import com.zenraren.aperider.features.googlemap.bean.AdvertisementBean;
import com.zenraren.aperider.features.googlemap.bean.ApkUpdateBean;
import com.zenraren.aperider.features.googlemap.bean.BoundaryArea;
import com.zenraren.aperider.features.googlemap.bean.EndBike;
import com.zenraren.aperider.features.googlemap.bean.FinishBikeState;
import com.zenraren.aperider.features.googlemap.bean.NearbyBike;
import com.zenraren.aperider.features.googlemap.bean.OrderBikeState;
import com.zenraren.aperider.features.googlemap.bean.RunBikeState;
import com.zenraren.aperider.features.googlemap.bean.StartBike;
import com.zenraren.aperider.features.googlemap.bean.StopAreaBean;
import com.zenraren.aperider.features.googlemap.service.MapService;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.features.personal.activity.AccountActivity;
import com.zenraren.aperider.features.personal.activity.MyReportActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitThreeActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;
import com.zenraren.aperider.utils.BorderDialog;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.Constants;
import com.zenraren.aperider.utils.ForbidDialog;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.utils.bluetooth.BLEService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Extends BaseMapActivity, from which it inherits the map, both cluster managers, the preferences
 * sp and shared, the route overlay, apiService, curLat/curLng, userLocation, the location client
 * and the areaList/redList area lists used throughout.
 */
public class MainActivity extends BaseMapActivity {

    private static final String TAG = "----MainActivity----";

    /**
     * Minimum gap that shouldReq enforces between map-move data requests; camera moves inside this
     * window only re-cluster the pins already on the map.
     */
    private static final int MAP_REFRESH_TIME_MS = 40 * 1000; // 40 seconds
    /**
     * The reservation countdown re-runs checkGhostBikeReserve whenever the remaining seconds are
     * divisible by this value. Starting at 600 s, one check runs at the start and then at 570, 540
     * and so on.
     */
    public static final int GHOST_RESERVE_CHECK_TIME = 30; // 30 seconds
    /**
     * Distance limit used by shouldShowGhost: the ghost-report buttons appear only for a bike
     * within this many metres of the user.
     */
    public static final int GHOST_BIKE_RADIUS_METERS = 100;

    /**
     * Message codes for handler. Each case in handleMessage keys on one of these values, so they
     * must stay distinct.
     */
    private static final int HANDLER_DISCONNECT = 7;        // Handler 断开蓝牙连接
    public static final int HANDLER_UPLOAD_LOCATION = 1;    // Handler 更新单车行驶路径
    private static final int HANDLER_MAP_MOVE_UPDATE = 4;   // Handler 更新单车图标
    public static final int HANDLER_RESERVATION_DOWN_TIME = 2;
    private static final int HANDLER_MAP_RED_AREA = 5;      // Handler 去掉或者加入禁区

    /**
     * Camera zoom above which the throttled map-move path shows the polygon of each parking area
     * that has its own marker in view; at or below it, showPolygon(null) is called instead.
     */
    public static final double ZOOM_AREA = 15.5;
    /**
     * Radius in metres around currentCityLocation that shouldShowGhost uses to choose between the
     * map's own location and userLocation.
     */
    public static final int MIN_RADIUS_AREA = 30;
    /**
     * Tick length of the reservation countdown: one handler message per second.
     */
    public static final int TIMER_DELAY_MILLIS = 1000; // - 1000 = 1 second
    /**
     * Period of the ride-path upload loop, and also the delay before map-move refreshes are
     * allowed again.
     */
    public static final int UPLOAD_LOCATION_DELAY = 5000; // 5000 = 5 seconds
    public static final int RESERVATION_SECONDS = 60; // 预约时间倒计时时间
    /**
     * Fallback coordinates: they set currentCityLocation and are the default whenever no
     * reserved-bike latitude or longitude is saved in preferences.
     */
    public static final String BUCHAREST_LATITUDE = "44.426811";
    public static final String BUCHAREST_LONGITUDE = "26.103609";

    /**
     * Registered in initView through registerBroad and unregistered in onDestroy; both calls must
     * use this same instance.
     */
    private MyBroadCast myBroadCast;

    /**
     * Shown while a bike-list request is in flight and hidden when the response has been processed
     * or the request fails.
     */
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    /**
     * List inside the bottom sheet. Its grandparent FrameLayout carries the BottomSheetBehavior
     * (see setupBottomSheet).
     */
    @BindView(R.id.rvUserGuide)
    RecyclerView rvUserGuide;

    /**
     * Dim layer behind the bottom sheet. It is clickable only while the sheet is not collapsed, so
     * a tap on it collapses the sheet.
     */
    @BindView(R.id.vwBackground)
    View vwBackground;

    /**
     * The menu icon and its container both open the account screen for logged-in users and the
     * login prompt otherwise.
     */
    @BindView(R.id.title_left_layout)
    RelativeLayout titleLeftLayout;
    @BindView(R.id.ivMenu)
    ImageView ivMenu;
    @BindView(R.id.img_scan)  //扫码以及输入车辆编号
    ImageView scanImg;

    @BindView(R.id.img_refresh)
    ImageView refreshImg;       // 刷新按钮动画

    /**
     * Opens or closes the user-guide bottom sheet.
     */
    @BindView(R.id.btService)
    Button btService;
    /**
     * Expanded and collapsed forms of the reservation panel. One of them is visible at a time,
     * switched by taps here and by flings in reservationInfoLayout.
     */
    @BindView(R.id.llReserveExpanded)
    LinearLayout llReservationExpanded;
    @BindView(R.id.llReserveCollapsed)
    LinearLayout llReservationCollapse;

    @BindView(R.id.ll_reservation_info)   //预约单车
    LinearLayout llReservationInfo;
    /**
     * Riding panel with distance, time, energy, cost and the out-of-area text, filled by areRiding
     * and updateRiding.
     */
    @BindView(R.id.ll_bike_use)
    LinearLayout llBikeUse;
    /**
     * Unlock label; hidden while riding and shown again with the idle layout.
     */
    @BindView(R.id.tvUnlockBike)
    TextView tvUnlockBike;

    /**
     * Advertisement banner, made visible by showBanner only while MyApplication.isShowAdvertising
     * is true.
     */
    @BindView(R.id.banner_layout)
    CardView bannerLayout;
    @BindView(R.id.banner_image)
    ImageView bannerImg;
    @BindView(R.id.banner_cancel_layout)
    RelativeLayout bannerCancelLayout;

    /**
     * Panel shown after tapping a bike: its number and price, plus the walking-route time,
     * distance and address from getRoute.
     */
    @BindView(R.id.ll_route_info)
    LinearLayout llRouteInfo;
    @BindView(R.id.tx_route_id)
    TextView txRouteId;
    @BindView(R.id.tx_route_address)
    TextView txRouteAddress;
    @BindView(R.id.tx_route_time)
    TextView txRouteTime;
    @BindView(R.id.tx_route_distance)
    TextView txRouteDistance;
    /**
     * Price of the tapped bike, copied from its cluster item.
     */
    @BindView(R.id.tx_reservation_money)
    TextView txReservationMoney;

    /**
     * Reservation address, taken from the route response or from the saved address.
     */
    @BindView(R.id.bike_subscribe_address)
    TextView address;
    /**
     * Two countdown labels, one for each form of the reservation panel; setDownTime always writes
     * both.
     */
    @BindView(R.id.tx_reservation_down_time)
    TextView downTime;
    @BindView(R.id.tx_reservation_down_time2)
    TextView downTime2;
    /**
     * Reserved bike number label; setReserve copies it from the route panel.
     */
    @BindView(R.id.tx_bike_id)
    TextView txReserveNumber;

    @BindView(R.id.tx_use_bike_num)
    TextView useNum;
    @BindView(R.id.tx_use_bike_distance)
    TextView useDistance;
    @BindView(R.id.tx_use_bike_time)
    TextView useTime;
    /**
     * Calorie value from the riding status, formatted like distance.
     */
    @BindView(R.id.tx_use_energy_value)
    TextView useEnergy;
    @BindView(R.id.tx_use_amount)
    TextView useCost;    //骑行的费用
    /**
     * Inside or out-of-area message; its colour changes with outArea.
     */
    @BindView(R.id.tx_use_bike_info)
    TextView descriptionText;

    @BindView(R.id.img_location)  //居中按钮
    ImageView imgLocation;
    /**
     * Holds the filter pins. Collapsed, it shows only the active filter; expanded, it shows every
     * pin the user may use.
     */
    @BindView(R.id.llFilterContainer)
    LinearLayout llFilterContainer;

    /**
     * Ghost-report buttons for the reserved bike and for the tapped bike. Both open the same
     * report screen.
     */
    @BindView(R.id.btGhostReserve)
    Button btGhostReserve;

    @BindView(R.id.btGhostRouteInfo)
    Button btGhostRouteInfo;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private GestureDetector mGestureDetector;
    /**
     * Drives the user-guide sheet. The background view, the service button and closeBottomSheet
     * change its state.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the bound service
     * is also stored on MyApplication.
     */
    private BLEService mBLEService = null;
    /**
     * Kept so that onDestroy stops the same service that initService started.
     */
    private Intent gattServiceIntent; // 蓝牙Service连接

    private MyApplication myApplication;
    /**
     * Id of the last tapped bike, sent by setReserve.
     */
    private String bikeId;
    /**
     * Plain bike number of the tapped or reserved bike, passed to the ghost-report screen.
     */
    private String currentBikeNumber;
    /**
     * 0 idle, 1 reserved, 2 riding, 3 ride ended. The getBikeUseInfo handlers set it and the
     * broadcast receiver reads it.
     */
    private int bikeState = 0;  // 骑行状态

    /**
     * Centre taken from the last map_move_end that passed the throttle. Both stay 0 until then,
     * which mapRefresh reads as a map that has not moved.
     */
    private double currentLat = 0;//目的地的纬度。
    private double currentLng = 0;//目的地的经度。
    private UserGuideAdapter adapter;

    /**
     * Out-of-area dialogs. They are null until one is built, and their confirm buttons reset them
     * to null.
     */
    private BorderDialog borderDialog = null;
    private ForbidDialog forbidDialog = null;
    /**
     * Service-area boundary from cityVo or from the unlock broadcast; it is also used when stop
     * areas are drawn.
     */
    private BoundaryArea boundaryArea = null;

    /**
     * The server's out-of-area flag: "0" inside, "1" shows the border dialog, "2" the forbid
     * dialog. It is passed on to the scan and input screens.
     */
    private String outArea = "0";      // 单车是否在车区内。
    /**
     * True from a riding status until the ride ends. While it is true, location updates keep
     * running across onStop and onResume.
     */
    private boolean isRiding = false;    //当前是否处于骑行状态。
    /**
     * Last stop-area list fetched, kept so that filter changes can re-show parking pins without a
     * new request.
     */
    private List<StopAreaBean> currentStopMarkerList = new ArrayList<>();
    /**
     * Bike items from the last bike response; replaced only when the cluster manager exists.
     */
    private List<MyItem> currentBikeList = new ArrayList<>();
    /**
     * Active filter pin id; 0 while the filter container is expanded for a choice.
     */
    private int currentFilterID = R.id.bikePin;
    /**
     * Filter that was active before the container was last expanded. shouldForceRefresh checks it
     * to learn whether the map still holds ghost or low-battery pins.
     */
    private int previousFilterId;

    /**
     * 城市中心位置。
     */
    private Location currentCityLocation;
    /**
     * 地图上的当前定位。
     */
    private Location mapLocation;
    /**
     * 地图上目的地坐标。
     */
    private Location currentMarkerLocation;

    /**
     * Runs all timed work on the main thread. Each case either reschedules itself or flips a flag,
     * so removing the messages for one code stops that loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_UPLOAD_LOCATION:
                    if (isUpdateBikeWay) {
                        // Drops any pending upload before sending, so a second start never runs
                        // two 5-second loops side by side.
                        handler.removeMessages(HANDLER_UPLOAD_LOCATION);
                        updateBikeWay();
                        handler.sendEmptyMessageDelayed(HANDLER_UPLOAD_LOCATION, UPLOAD_LOCATION_DELAY);
                    }
                    break;
                case HANDLER_RESERVATION_DOWN_TIME:
                    // When isRunning() is false the tick returns without rescheduling, which ends
                    // the countdown.
                    if (!isRunning()) {
                        return;
                    }
                    // Decrements before testing. With 2 s left, the next tick shows 0 min 1 s, and
                    // the tick after reaches 0 and cancels the reservation through setUnReserve.
                    reservationSecond--;
                    if (reservationSecond > 0) {
                        if (reservationSecond % GHOST_RESERVE_CHECK_TIME == 0) {
                            checkGhostBikeReserve();
                        }
                        setDownTime(reservationSecond);
                        handler.sendEmptyMessageDelayed(HANDLER_RESERVATION_DOWN_TIME, TIMER_DELAY_MILLIS);
                    } else {
                        setUnReserve();
                    }
                    break;
                case HANDLER_MAP_MOVE_UPDATE:
                    // Re-opens the map-move refresh gate 5 s after a refresh (see the map_move_end
                    // branch).
                    isMapMoveUpdate = true;
                    break;
                case HANDLER_MAP_RED_AREA:
                    // Second step of getRedArea with ids. The restricted list is now in redList,
                    // so this call fetches the ordinary stop areas without ids and draws both
                    // sets.
                    getStopArea(curLat, curLng, curLat, curLng, "");
                    break;
                case HANDLER_DISCONNECT:
                    // Posted right away or with a 2 s delay after a ride ends, a scan starts or
                    // the lock closes.
                    mBLEService.disconnect();
                    break;
            }
        }
    };

    /**
     * 蓝牙Service的绑定
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Casts the binder to BLEService's local binder, so the service must run in this
            // process.
            mBLEService = ((BLEService.LocalBinder) service).getService();
            myApplication.mBLEService = mBLEService;
            Log.i(TAG, "onServiceConnected: 获取到蓝牙Service 的绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBLEService = null;
        }
    };

    /**
     * Store link from the update payload; a null url skips the update dialog.
     */
    private String apkUrl = null;
    /**
     * Makes onResume centre the map only the first time it runs.
     */
    private boolean firstInit = true;
    /**
     * Remaining reservation seconds. startDownTime replaces the initial 15 minutes before any tick
     * reads it.
     */
    private int reservationSecond = 15 * 60; //预约单车剩余时间
    /**
     * Gate checked by the HANDLER_UPLOAD_LOCATION loop; stopUpdateBikeWay clears it.
     */
    private boolean isUpdateBikeWay = false;  //是否正在更新单车的骑行路径。
    /**
     * Lets the next throttled map move fetch data. It is cleared after a fetch and set again 5 s
     * later or in onStart.
     */
    private boolean isMapMoveUpdate = false;
    /**
     * Stops setUnLockClose from sending a second close request for the same ride; reset when a new
     * ride starts in the unlock broadcast.
     */
    private boolean isUnLockClose = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open route panel and its drawn route. Only when no route panel is
        // showing does the base class handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
            if (llRouteInfo.getVisibility() == View.VISIBLE) {
                llRouteInfo.setVisibility(View.GONE);
                llReservationInfo.setVisibility(View.GONE);
                llBikeUse.setVisibility(View.GONE);
                refreshImg.setVisibility(View.VISIBLE);
                scanImg.setVisibility(View.VISIBLE);
                tvUnlockBike.setVisibility(View.VISIBLE);
                overlay.removeFromMap();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void initView() {
        // Set before anything else, because the service connection and the banner code write to
        // flags on MyApplication.
        myApplication = (MyApplication) getApplication();
        reservationInfoLayout();
        // The receiver and the BLE service set up here are released in onDestroy.
        registerBroad();
        initService();
        initBluetooth();
        initLocationListeners();
        // The mBottomSheetBehavior set here is used by onResume and by every broadcast to collapse
        // the sheet.
        setupBottomSheet();
        setupGoogleWatermark();
    }

    @OnClick(R.id.img_scan)
    public void scanQRCode() {
        // Scanning needs a login. Request code 1 leads to startScan once the camera permission is
        // held.
        if (isLogin()) {
            getCameraPermission(1);
        } else {
            loginDialog(getString(R.string.not_login));
        }
    }

    @OnClick(R.id.img_location)
    public void moveToMyLocation() {
        // Code 3 centres the map and code 4 refreshes it, each only after the location permission
        // check.
        getLocationPermission(3);
    }

    @OnClick(R.id.img_refresh)
    public void refreshMap() {
        getLocationPermission(4);
    }

    @OnClick({R.id.ivMenu, R.id.title_left_layout})
    public void leftMenuAction() {
        if (isLogin()) {
            startActivity(new Intent(this, AccountActivity.class));
        } else {
            loginDialog(getString(R.string.not_login));
        }
    }

    @OnClick(R.id.banner_layout)
    public void viewBannerInfo() {
        bannerClick();
    }

    @OnClick(R.id.banner_cancel_layout)
    public void cancelBannerInfo() {
        bannerLayout.setVisibility(View.GONE);
        // Clearing the application flag keeps later showBanner calls from showing the banner
        // again.
        myApplication.isShowAdvertising = false;
    }

    @OnClick({R.id.btGhostRouteInfo, R.id.btGhostReserve})
    public void openGhostDialog() {
        // The report screen gets GHOST_BIKE_KEY and the bike number last set by a bike tap or a
        // reservation status.
        Intent intent = new Intent(this, UserGuideSubmitThreeActivity.class);
        intent.putExtra("GHOST_BIKE_KEY", true);
        intent.putExtra("number", currentBikeNumber);
        startActivity(intent);
    }

    @OnClick(R.id.btn_reservation_confirm)
    public void reserveBikeAation() {
        setReserve();
    }

    @OnClick({R.id.btn_cancel_reservation, R.id.btn_cancel_reservation2})
    public void unreserveBikeAation() {
        setUnReserve();
    }

    @OnClick(R.id.btn_cancel)
    public void cancelReservation() {
        // Returns to the idle layout: hides the three panels, restores the scan, refresh and
        // unlock controls, and removes the route line.
        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        refreshImg.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.VISIBLE);
        tvUnlockBike.setVisibility(View.VISIBLE);
        overlay.removeFromMap();
    }

    @OnClick(R.id.llReserveCollapsed)
    public void swipeUpAction() {
        if (llReservationCollapse.getVisibility() == View.VISIBLE) {
            llReservationExpanded.setVisibility(View.VISIBLE);
            llReservationCollapse.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.llReserveExpanded)
    public void swipeDownAction() {
        if (llReservationExpanded.getVisibility() == View.VISIBLE) {
            llReservationCollapse.setVisibility(View.VISIBLE);
            llReservationExpanded.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.myReport)
    public void reportNameAction(View v) {
        startActivity(new Intent(v.getContext(), MyReportActivity.class));
    }

    @OnClick(R.id.vwBackground)
    public void backgroundViewTap() {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @OnClick(R.id.btService)
    public void serviceButtonAction() {
        // Toggles the guide sheet between collapsed and expanded for logged-in users. Any state
        // other than collapsed, such as dragging or settling, collapses it.
        if (!isLogin()) {
            loginDialog(getString(R.string.not_login));
        } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @OnClick({R.id.lowBatteryPin, R.id.ghostBikePin, R.id.parkPin, R.id.bikePin, R.id.bikeParkPin})
    public void pinFilterClick(View v) {
        // Tapping the active filter expands the container. The filter is remembered in
        // previousFilterId, currentFilterID becomes 0, and setPinsVisiblity shows every allowed
        // pin.
        if (currentFilterID == v.getId()) {
            previousFilterId = currentFilterID;
            currentFilterID = 0;
            setPinsVisiblity();
        } else {
            // Choosing a pin collapses the container to that pin. It then either refetches, when
            // coming from ghost or low-battery pins that replaced the map content, or just
            // re-shows the cached lists.
            currentFilterID = v.getId();
            closeFilterContainer();
            switch (v.getId()) {
                case R.id.bikeParkPin:
                    if (shouldForceRefresh(previousFilterId)) {
                        getRedArea(curLat, curLng, curLat, curLng, "");
                        getBike(curLat, curLng, curLat, curLng);
                    } else {
                        shouldShowBikePins(true);
                        shouldShowParkingPins(true);
                    }
                    break;
                case R.id.bikePin:
                    if (shouldForceRefresh(previousFilterId)) {
                        getRedArea(curLat, curLng, curLat, curLng, "");
                        getBike(curLat, curLng, curLat, curLng);
                    } else {
                        shouldShowBikePins(true);
                        shouldShowParkingPins(false);
                    }
                    break;
                case R.id.parkPin:
                    if (shouldForceRefresh(previousFilterId)) {
                        getRedArea(curLat, curLng, curLat, curLng, "");
                        getBike(curLat, curLng, curLat, curLng);
                    } else {
                        shouldShowBikePins(false);
                        shouldShowParkingPins(true);
                    }
                    break;
                case R.id.ghostBikePin:
                    // Ghost and low-battery views use their own request codes and pass the user's
                    // position as both origin and target.
                    getGhostOrLowBattery("30024",
                            Constants.BIKE_TYPE.GHOST, curLat, curLng, curLat, curLng);
                    break;
                case R.id.lowBatteryPin:
                    getGhostOrLowBattery("30023",
                            Constants.BIKE_TYPE.LOW_BATTERY, curLat, curLng, curLat, curLng);
                    break;
            }
        }
    }

    /**
     * 初始化目的地坐标与城市中心位置。
     */
    private void initLocationListeners() {
        // currentMarkerLocation is reused by shouldShowGhost for each marker position, while the
        // city centre stays fixed at the fallback coordinates.
        currentMarkerLocation = new Location("gps");
        currentCityLocation = new Location("");
        currentCityLocation.setLatitude(Double.parseDouble(BUCHAREST_LATITUDE)); // TODO replace with saved location
        currentCityLocation.setLongitude(Double.parseDouble(BUCHAREST_LONGITUDE));
    }

    /**
     * 根据不同的用户身份来显示可见的Pins
     */
    private void setPinsVisiblity() {
        // Non-admins never see the ghost and low-battery pins; sp_is_admin defaults to false when
        // unset.
        for (int i = 0; i < llFilterContainer.getChildCount(); i++) {
            View child = llFilterContainer.getChildAt(i);
            if (!sp.getBoolean("sp_is_admin", false)
                    && (child.getId() == R.id.ghostBikePin || child.getId() == R.id.lowBatteryPin)) {
                child.setVisibility(View.GONE);
            } else {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds parking clusters from currentStopMarkerList without a request. The items are
     * cleared even when show is true, so they are never added twice.
     */
    private void shouldShowParkingPins(boolean show) {
        if (parkingCluster != null) {
            parkingCluster.clearItems();
            // Hands null to showPolygon whenever the parking pins are rebuilt.
            showPolygon(null);
            if (show && currentStopMarkerList.size() > 0) {
                parkingCluster.addItems(currentStopMarkerList);
            }
            parkingCluster.cluster();
        }
    }

    private void shouldShowBikePins(boolean show) {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            if (show && currentBikeList.size() > 0) {
                // Bike pins shown from the cache always use the default renderer style, even after
                // a ghost or low-battery view.
                mClusterManager.setBikeClusterRenderer(Constants.BIKE_TYPE.DEFAULT);
                mClusterManager.addItems(currentBikeList);
            }
            mClusterManager.cluster();
        }
    }

    /**
     * Each action added here has a branch in MyBroadCast.onReceive; an action registered without a
     * branch only collapses the sheet.
     */
    private void registerBroad() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("unlocking_success"); //开锁完成，显示骑行界面
        myIntentFilter.addAction("map_init_get_bike"); //界面初始化，调用附近单车
        myIntentFilter.addAction("map_move_end"); //界面滚动结束，调用附近单车
        myIntentFilter.addAction("com.zenraren.lockble.ACTION_BLE_LOCK_CLOSE_STATUS"); //设备通知关锁
        myIntentFilter.addAction("com.zenraren.lockble.ACTION_BLE_WRITE_NOTIFY");//通知写成功
        myIntentFilter.addAction("com.zenraren.lockble.ACTION_BLE_GET_KEY"); //KEY获取成功，可以进行通信了
        myIntentFilter.addAction("log_out");//退出登录
        myIntentFilter.addAction("google_push_broadcast");
        myIntentFilter.addAction("com.zenraren.lock.ble.gprs.ACTION_BLE_STATE_ON");//监听系统事件，如蓝牙开启等
        myBroadCast = new MyBroadCast();
        // registerPrivateReceiver is inherited; the unregisterReceiver call in onDestroy must
        // receive the same myBroadCast.
        registerPrivateReceiver(myBroadCast, myIntentFilter);
    }

    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is checked for null and enabled state in areRiding before it is used.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    private void initService() {
        gattServiceIntent = new Intent(this, BLEService.class);
        // Starting the service as well as binding it keeps the service running after unbind until
        // stopService, which onDestroy calls.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void reservationInfoLayout() {
        // Flings on the reservation panel switch it between its expanded and collapsed forms.
        mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d("Gesture ", " onDown");
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // - not very intuitive code but its logic is
                // - allow swipe only when shown view is expanded (down)
                // - and[&&], allow to swipe up only when the view is collapsed
                if (e1.getY() < e2.getY() && llReservationExpanded.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "Up to Down swipe: " + e1.getX() + " - " + e2.getX());
                    llReservationCollapse.setVisibility(View.VISIBLE);
                    llReservationExpanded.setVisibility(View.GONE);
                }

                if (e1.getY() > e2.getY() && llReservationCollapse.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "Down to Up swipe: " + e1.getX() + " - " + e2.getX());
                    llReservationExpanded.setVisibility(View.VISIBLE);
                    llReservationCollapse.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
        });

        // The listener returns the detector's result, so the panel consumes the touches the
        // detector accepts.
        llReservationInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Splits seconds into minutes and seconds for the format string: 125 becomes 2 and 5. Both
     * reservation labels get the same text.
     */
    private void setDownTime(int time) {
        int m = time / 60;
        int s = time % 60;
        String format = String.format(getString(R.string.reservation_down_time), m, s);
        downTime.setText(format);
        downTime2.setText(format);
    }

    /**
     * Sets the remaining time, checks the ghost button right away and schedules the first tick one
     * second later; the label is first written on that tick.
     */
    private void startDownTime(int time) {
        reservationSecond = time;
        Timber.d("startDownTime: 开始倒计时");
        checkGhostBikeReserve();
        handler.sendEmptyMessageDelayed(HANDLER_RESERVATION_DOWN_TIME, TIMER_DELAY_MILLIS);
    }

    /**
     * Removes pending ticks; reservationSecond keeps its last value.
     */
    private void stopDownTime() {
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
    }

    /**
     * 生命周期方法
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Allows one map-move refresh right after the screen comes back.
        isMapMoveUpdate = true;
        // Status is only requested with a token. It restarts the countdowns and ride uploads that
        // onStop cancelled.
        if (isLogin()) {
            getBikeUseInfo();
        }
    }

    /**
     * 获取单车预约，骑行状态
     */
    private void getBikeUseInfo() {
        // requestType 30006 asks for the user's current bike status. closeTimestamp from the last
        // unlock broadcast is sent as data when it is set.
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30006");
        // A missing token is sent as the text null, the same value that isLogin treats as logged
        // out.
        map.put("token", sp.getString("token", "null"));
        map.put("versionCode", CommonUtils.getVersionCode(this));
        if (!TextUtils.isEmpty(closeTimestamp)) {
            map.put("data", closeTimestamp);
        }

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .getBikeUseInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        // A null body is handled like a network failure by calling onFailure with
                        // an HttpException built from the response.
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            // Code 200 with a type picks the state: 1 reserved, 2 riding, 3 ride
                            // just ended. A 200 without a type, or a 202, means no active bike.
                            if (code == 200) {
                                if (jsonObject.has("type")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    int type = jsonObject.getInt("type");
                                    Log.i(TAG, "---->type=" + type);
                                    if (type == 1) { //预约中
                                        makeAnAppointment(gson, data);
                                    } else if (type == 2) { //骑行中
                                        areRiding(gson, data);
                                    } else if (type == 3) { //骑行结束
                                        ridingEnd(gson, data);
                                    }
                                } else {
                                    normalSate(code);
                                }
                            } else if (code == 202) {
                                normalSate(code);
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }

                            // The banner, update and city sections are read whatever the status
                            // code is, but a JSONException earlier in the block skips them.
                            if (jsonObject.has("newsVo")) {
                                JSONObject newsVo = jsonObject.getJSONObject("newsVo");
                                showBanner(gson, newsVo);
                            }

                            if (jsonObject.has("topVersion")) {
                                JSONObject topVersion = jsonObject.getJSONObject("topVersion");
                                NewVersion(gson, topVersion);
                            }

                            if (jsonObject.has("cityVo")) {
                                JSONObject cityVo = jsonObject.getJSONObject("cityVo");
                                // Stored in the field so that stop-area drawing and later status
                                // handling can reuse the boundary.
                                boundaryArea = gson.fromJson(cityVo.toString(), BoundaryArea.class);
                                setBoundaryArea(boundaryArea);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    private void setupBottomSheet() {
        // The background starts unclickable to match the collapsed sheet.
        vwBackground.setClickable(false);
        adapter = new UserGuideAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvUserGuide.setLayoutManager(linearLayoutManager);
        rvUserGuide.setAdapter(adapter);
        // The sheet's rows come from the user_guide_item string array.
        adapter.setReports(Arrays.asList(getResources().getStringArray(R.array.user_guide_item)));
        // Assumes the RecyclerView's grandparent is the FrameLayout that holds the bottom sheet
        // behavior; changing that nesting breaks the lookup.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rvUserGuide.getParent().getParent());
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Only a collapsed sheet lets taps pass through the background to the map. In
                    // any other state the background catches taps for backgroundViewTap.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        vwBackground.setClickable(false);
                    } else {
                        vwBackground.setClickable(true);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    transitionBottomSheetBackgroundColor(slideOffset);
                }
            });
        }
    }

    /**
     * Window position of the locate button. It starts as {0, watermark height} until the first
     * layout measures the button.
     */
    private int[] btUserLocation = new int[2];
    private int screenHeight;

    /**
     * Passes setBottomMapPadding the space between the locate button's bottom edge and the screen
     * bottom. Example: screen height 1920, button top 1500 and button height 120 give 300.
     */
    private void setupGoogleWatermark() {
        int navHeight = getResources().getDimensionPixelSize(R.dimen.watermark_height);
        btUserLocation = new int[]{0, navHeight};
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display height, used as the screen bottom in the padding sum.
        screenHeight = size.y;
        // Recomputed whenever the popup container changes layout, since that can move the locate
        // button; skipped until mMap exists.
        findViewById(R.id.llPopupContainer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                if (mMap != null) {
                    imgLocation.getLocationInWindow(btUserLocation);
                    setBottomMapPadding(screenHeight - btUserLocation[1] - imgLocation.getHeight());
                }
            }
        });
    }

    /**
     * slideOffset runs from 0 collapsed to 1 expanded. It goes with the two colours to
     * CommonUtils.interpolateColor, so the dim layer follows the drag.
     */
    private void transitionBottomSheetBackgroundColor(float slideOffset) {
        int from_color = getResources().getColor(R.color.transparent);
        int to_color = getResources().getColor(R.color.bottom_sheet_background);
        int result_color = CommonUtils.interpolateColor(slideOffset, from_color, to_color);
        vwBackground.setBackgroundColor(result_color);
    }

    /**
     * 解析apk更新版本
     *
     * @param gson
     * @param data
     */
    private void NewVersion(Gson gson, JSONObject data) {
        // Runs only while MyApplication.isUpdateVersions is set and clears that flag at the end,
        // so the dialog shows at most once each time the flag is set.
        if (!myApplication.isUpdateVersions)
            return;
        ApkUpdateBean apkUpdateBean = gson.fromJson(data.toString(), ApkUpdateBean.class);
        apkUrl = apkUpdateBean.getUrl();
        // The server sends line breaks as backslash-n text; these are turned into real newlines
        // for the dialog.
        String content = apkUpdateBean.getContent().replace("\\n", "\n");
        if (apkUrl != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.version_update));
            builder.setMessage(content);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request code 5 makes onRequestPermissionsResult open the same store page
                    // after the permission is granted.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    } else {
                        // Opens the store listing for this package.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
        myApplication.isUpdateVersions = false;
    }

    /**
     * 预约状态
     *
     * @param gson
     * @param data
     */
    private void makeAnAppointment(Gson gson, JSONObject data) {
        // Reservation state. out_date is treated as a Unix time in seconds.
        bikeState = 1;
        OrderBikeState orderState = gson.fromJson(data.toString(), OrderBikeState.class);
        Log.i(TAG, "=====预约中=====" + orderState.toString());
        long millis = System.currentTimeMillis();
        // time is negative while out_date is still ahead. Example: out_date 600 s from now gives
        // time = -600000 ms, so the countdown starts at 600 s. Zero or positive means the
        // reservation has expired, and the idle layout is shown.
        long time = millis - Long.valueOf(orderState.getOut_date()) * 1000L;
        if (time < 0) {
            SharedPreferences.Editor editor = sp.edit();
            // The bike's position is saved because the route requests and checkGhostBikeReserve
            // read latitude and longitude back from preferences.
            editor.putString("longitude", String.valueOf(orderState.getBikeVo().getgLng()));
            editor.putString("latitude", String.valueOf(orderState.getBikeVo().getgLat()));
            editor.apply();
            String format = String.format(getString(R.string.route_bike_id), orderState.getBikeVo().getNumber());
            currentBikeNumber = orderState.getBikeVo().getNumber(); // 车号本身（举报幽灵车时传递），不是带 "ID:" 的显示文字
            txReserveNumber.setText(format);
            // Address saved by the last getRoute response.
            address.setText(sp.getString("address", "null"));
            llRouteInfo.setVisibility(View.GONE);
            llReservationInfo.setVisibility(View.VISIBLE);
            llBikeUse.setVisibility(View.GONE);
            refreshImg.setVisibility(View.INVISIBLE);
            scanImg.setVisibility(View.VISIBLE);
            tvUnlockBike.setVisibility(View.VISIBLE);
            startDownTime((int) (Math.abs(time) / 1000)); //时间转为秒
            // The route is requested only when curLat or curLng is above zero.
            if (curLat > 0 || curLng > 0) {
                LatLng latLng = new LatLng(Double.parseDouble(sp.getString("latitude", BUCHAREST_LATITUDE)),
                        Double.parseDouble(sp.getString("longitude", BUCHAREST_LONGITUDE)));
                getRoute(latLng);
            }
        } else {
            llRouteInfo.setVisibility(View.GONE);
            llReservationInfo.setVisibility(View.GONE);
            llBikeUse.setVisibility(View.GONE);
            refreshImg.setVisibility(View.VISIBLE);
            scanImg.setVisibility(View.VISIBLE);
            tvUnlockBike.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 骑行状态
     *
     * @param gson
     * @param data
     */
    private void areRiding(Gson gson, JSONObject data) {
        // Riding state from the status call. It fills the riding panel, handles out-of-area
        // results and, once per ride, starts the path uploads.
        isRiding = true;
        bikeState = 2; //骑行状态
        RunBikeState runBikeState = gson.fromJson(data.toString(), RunBikeState.class);
        Log.i(TAG, "=====骑行中=====" + runBikeState.toString());
        SharedPreferences.Editor editor = sp.edit();
        // The bike number is saved for updateBikeWay, setUnLockClose and updateRiding, which read
        // it back from preferences.
        editor.putString("number", runBikeState.getBikeVo().getNumber());
        editor.apply();
        // Distance arrives in metres as text: "2350" becomes 2.35 before formatting.
        double distance = Double.parseDouble(runBikeState.getDistance()) / 1000;
        useDistance.setText(CommonUtils.DoubleRetainOne(distance));
        useTime.setText(runBikeState.getDuration());
        double calorie = Double.parseDouble(runBikeState.getCalorie());
        useEnergy.setText(CommonUtils.DoubleRetainOne(calorie));
        useCost.setText(runBikeState.getBikeVo().getPrice());
        useNum.setText(runBikeState.getBikeVo().getNumber());
        outArea = runBikeState.getOut_area();
        if ("0".equals(outArea)) {
            descriptionText.setText(getString(R.string.in_use_text));
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.top_bg));
        } else if ("1".equals(outArea)) {
            descriptionText.setText(getString(R.string.in_use_exceed_text));
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.main_colors));
            // Out of area with status 0: stop uploads, drop the Bluetooth link and show the border
            // dialog. Its confirm button opens the scanner and drops the dialog, so a later
            // warning builds a new one.
            if ("0".equals(runBikeState.getStatus())) {
                stopUpdateBikeWay();
                handler.sendEmptyMessage(HANDLER_DISCONNECT);
                if (borderDialog == null) {
                    borderDialog = new BorderDialog(this, new BorderDialog.ConfirmBtn() {
                        @Override
                        public void confirmClick(View view) {
                            getCameraPermission(1);
                            borderDialog.dismiss();
                            borderDialog = null;
                        }
                    }, 0);
                } else {
                    if (!borderDialog.isShowing()) {
                        borderDialog.show();
                    }
                }
            }
        } else if ("2".equals(outArea)) {
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.top_bg));
            if ("0".equals(runBikeState.getStatus())) {
                stopUpdateBikeWay();
                handler.sendEmptyMessage(HANDLER_DISCONNECT);
                if (forbidDialog == null) {
                    forbidDialog = new ForbidDialog(this, new ForbidDialog.ConfirmBtn() {
                        @Override
                        public void confirmClick(View view) {
                            getCameraPermission(1);
                            forbidDialog.dismiss();
                            forbidDialog = null;
                        }
                    }, 0);
                } else {
                    if (!forbidDialog.isShowing()) {
                        forbidDialog.show();
                    }
                }
            }
        }
        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.VISIBLE);
        refreshImg.setVisibility(View.INVISIBLE);
        scanImg.setVisibility(View.GONE);
        tvUnlockBike.setVisibility(View.INVISIBLE);

        // Runs only with a known location. Bike pins and the route are cleared and the map is
        // centred, and callUnlocking keeps a second status call from restarting the upload loop
        // during the same ride.
        if (curLat != 0 || curLng != 0) {
            if (mClusterManager != null) {
                Log.i("-=-=-=-=-=-=-=-=-=-=", "初始化界面清理了单车图标。。。。。");
                mClusterManager.clearItems();
                mClusterManager.cluster();
            }
            overlay.removeFromMap();
            setCenter();
            if (!callUnlocking) {
                // Restricted-area ids saved in preferences are sent, so getRedArea takes its
                // two-step path.
                String sp_red_bike_area_id = sp.getString("sp_red_bike_area_id", "");
                getRedArea(curLat, curLng, curLat, curLng, sp_red_bike_area_id);
                Log.i(";;;;;;;;;;;;;;", "初始化调用了");
                startUpdateBikeWay(); //更新单车行驶路径
                callUnlocking = true;
            }
            Log.i("-------------", "每次初始化界面调用了骑行状态");
        }
        // Reconnects to the saved lock only when the service has no scan target set, Bluetooth is
        // on and a MAC address is saved.
        if (mBLEService != null && TextUtils.isEmpty(mBLEService.scanForStemMAC)) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                String sp_mac_address = sp.getString("sp_mac_address", "");
                if (!TextUtils.isEmpty(sp_mac_address)) {
                    mBLEService.autoConnect(sp_mac_address);
                }
            }
        }
    }

    /**
     * 骑行结束
     *
     * @param gson
     * @param data
     */
    private void ridingEnd(Gson gson, JSONObject data) {
        // Ride ended: stop uploads, open the trip summary with type 1, reset to idle and
        // disconnect at once. redList is emptied so the next stop-area draw has no restricted
        // areas.
        isRiding = false;
        callUnlocking = false;
        stopUpdateBikeWay(); //停止更新单车的骑行路径。
        bikeState = 3;
        FinishBikeState finishBikeState = gson.fromJson(data.toString(), FinishBikeState.class);
        Log.i(TAG, "=====骑行完成跳转界面=====" + finishBikeState.toString());
        Intent intent = new Intent(this, TripDetailActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("finishBikeState", finishBikeState);
        startActivity(intent);

        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        refreshImg.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.VISIBLE);
        tvUnlockBike.setVisibility(View.VISIBLE);

        setCenter();
        handler.sendEmptyMessage(HANDLER_DISCONNECT);
        if (redList.size() > 0) {
            redList.clear();
        }
    }

    /**
     * No active bike: the idle layout is shown and code is only logged.
     */
    private void normalSate(int code) {
        bikeState = 0; //正常撂车状态；
        Log.i(TAG, "onResponse:http code=" + code + "-----data null");
        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        refreshImg.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.VISIBLE);
        tvUnlockBike.setVisibility(View.VISIBLE);
    }

    /**
     * 显示Banner
     *
     * @param gson
     * @param data
     */
    private void showBanner(Gson gson, JSONObject data) {
        // Kept in a field for bannerClick. The image loads even when the banner stays hidden.
        advertisementBean = gson.fromJson(data.toString(), AdvertisementBean.class);
        Log.i(TAG, "=-=-=-=advertisementBean = " + advertisementBean.toString());
        String imageUrl = advertisementBean.getImageVo().getPath();
        Log.i(TAG, "=======imageUrl=======" + imageUrl);
        if (imageUrl != null) {
            Glide.with(getApplicationContext()).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(bannerImg);
        }
        if (myApplication.isShowAdvertising) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Last banner payload; null until getBikeUseInfo receives a newsVo.
     */
    private AdvertisementBean advertisementBean;

    /**
     * 广告的点击事件
     */
    private void bannerClick() {
        // Does nothing until a banner payload has arrived.
        if (advertisementBean != null) {
            Intent intent = new Intent(this, UserGuideWebActivity.class);
            intent.putExtra("newsId", advertisementBean.getId());
            intent.putExtra("type", 100);
            intent.putExtra("title", advertisementBean.getTitle());
            startActivity(intent);
        }
    }

    /**
     * 生命周期方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Every resume warns if location services are off.
        if (!CommonUtils.isOpenLocService(this)) openGPSLocationHint();

        // Only the first resume centres the map; later resumes keep the camera where it was.
        if (firstInit) {
            getLocationPermission(3);
            firstInit = false;
        }

        // Location updates paused in onStop resume here. During a ride they were never stopped.
        if (!isRiding && mLocationClient != null)
            mLocationClient.startLocation();
        // The sheet is collapsed on every return.
        closeBottomSheet();
    }

    /**
     * Non-cancelable dialog. Declining only shows a toast; confirming opens the location settings.
     */
    private void openGPSLocationHint() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.gps_location_hint));
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Toast.makeText(MainActivity.this, getString(R.string.rejection_hint), Toast.LENGTH_LONG).show();
                arg0.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                CommonUtils.gotoLocServiceSettings(MainActivity.this); // - send user to the GPS settings to manually enable it again
                arg0.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * 获取地理位置权限
     */
    private void getLocationPermission(int actionType) {
        // actionType doubles as the permission request code, so onRequestPermissionsResult can
        // resume the same action (3 centre, 4 refresh) after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "getPermission: 没有定位权限");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, actionType);
        } else {
            if (actionType == 3) {
                setCenter();
            } else if (actionType == 4) {
                mapRefresh();
            }
        }
    }

    /**
     * 刷新地图
     */
    private void mapRefresh() {
        // Bike pins and the route are cleared before refetching, except in the ghost and
        // low-battery views, whose pins getBike would not reload.
        closeBottomSheet();
        if (mClusterManager != null && currentFilterID != R.id.ghostBikePin && currentFilterID != R.id.lowBatteryPin) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
            overlay.removeFromMap();
        }
        // 0,0 means no map move has been recorded, so the request uses the user's position as both
        // origin and target.
        if (currentLat == 0 && currentLng == 0) {
            Log.i(TAG, "=====刷新状态=====地图没移动的经纬度");
            getBike(curLat, curLng, curLat, curLng);
        } else {
            Log.i(TAG, "=====刷新状态=====地图移动之后的经纬度");
            getBike(curLat, curLng, currentLat, currentLng);
        }
    }

    /**
     * 获取摄像头拍摄权限
     */
    private void getCameraPermission(int actionType) {
        // Same scheme as for location: code 1 starts the scanner and code 2 the number input.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "getPermission: 没有照相权限");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, actionType);
        } else {
            if (actionType == 1) {
                startScan();
            } else if (actionType == 2) {
                startInputBikeNumber();
            }
        }
    }

    /**
     * 请求权限的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); // 定位权限(6)由 BaseMapActivity 处理
        // Codes match the action values passed to the permission helpers. A denial or an empty
        // result only shows a hint.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
                Log.i(TAG, "onRequestPermissionsResult: 请求照相权限OK");
            } else {
                CommonUtils.hintDialog(MainActivity.this,
                        getResources().getString(R.string.please_access_permission));
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInputBikeNumber();
                Log.i(TAG, "onRequestPermissionsResult: 请求照相权限OK");
            } else {
                CommonUtils.hintDialog(MainActivity.this,
                        getResources().getString(R.string.please_access_permission));
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCenter();
                Log.i(TAG, "onRequestPermissionsResult: 请求定位权限OK");
            } else {
                CommonUtils.hintDialog(MainActivity.this,
                        getResources().getString(R.string.please_access_location_permission));
            }
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapRefresh();
                Log.i(TAG, "onRequestPermissionsResult: 请求定位权限OK");
            } else {
                CommonUtils.hintDialog(MainActivity.this,
                        getResources().getString(R.string.please_access_location_permission));
            }
        } else if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
                Log.i(TAG, "onRequestPermissionsResult: 请求sd卡的写权限OK");
            } else {
                CommonUtils.hintDialog(MainActivity.this, getString(R.string.refuse_hint));
            }
        }
    }

    /**
     * 启动扫一扫
     */
    private void startScan() {
        // Clears callUnlocking so that the unlock broadcast after scanning restarts tracking, and
        // drops any Bluetooth link before the scanner opens.
        callUnlocking = false;
        handler.sendEmptyMessage(HANDLER_DISCONNECT);
        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
        // Location and outArea are passed to the scanner as strings.
        intent.putExtra("curLat", String.valueOf(curLat));
        intent.putExtra("curLng", String.valueOf(curLng));
        intent.putExtra("outArea", outArea);
        startActivity(intent);
    }

    /**
     * 启动手动输入自行车编码
     */
    private void startInputBikeNumber() {
        callUnlocking = false;
        Intent intent = new Intent(MainActivity.this, InputActivity.class);
        intent.putExtra("curLat", String.valueOf(curLat));
        intent.putExtra("curLng", String.valueOf(curLng));
        intent.putExtra("outArea", outArea);
        startActivity(intent);
    }

    /**
     * 检查用户是否登录
     */
    private boolean isLogin() {
        // Logged in means a token other than empty or the text null.
        String token = sp.getString("token", "null");
        if (!"null".equals(token) && !TextUtils.isEmpty(token)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 用户没有登录，提示登录
     */
    private void loginDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming opens the login screen and finishes this one.
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 生命周期方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses any progress dialog left open by a pending request.
        RequestDialog.dismiss(this);
    }

    @Override
    public boolean onClusterItemClick(MyItem myItem) {
        if (isLogin()) {
            if (myItem != null) {
                // The progress dialog stays up until getRoute's response or failure dismisses it.
                RequestDialog.show(this);
                closeFilterContainer();
                llReservationInfo.setVisibility(View.GONE);
                llBikeUse.setVisibility(View.GONE);
                refreshImg.setVisibility(View.INVISIBLE);
                scanImg.setVisibility(View.VISIBLE);
                tvUnlockBike.setVisibility(View.VISIBLE);

                // The ghost button shows only for bikes within 100 m, as judged by
                // shouldShowGhost.
                boolean shouldShowBtn = shouldShowGhost(myItem.getPosition());
                btGhostRouteInfo.setVisibility(shouldShowBtn ? View.VISIBLE : View.GONE);

                llRouteInfo.setVisibility(View.VISIBLE);
                txRouteId.setText(String.format(getString(R.string.route_bike_id),
                        myItem.getNumber()));
                bikeId = String.valueOf(myItem.getBid());
                currentBikeNumber = myItem.getNumber();
                txReservationMoney.setText(myItem.getPrice());
                // The map is cleared and redrawn with fresh areas and bikes around the user.
                getRedArea(curLat, curLng, curLat, curLng, "");
                getBike(curLat, curLng, curLat, curLng);

                getRoute(myItem.getPosition());
                // Saved synchronously with commit; makeAnAppointment and checkGhostBikeReserve
                // read these keys.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("longitude", String.valueOf(myItem.getPosition().longitude));
                editor.putString("latitude", String.valueOf(myItem.getPosition().latitude));
                editor.commit();
            } else {
                Timber.e("Custer item is null");
                // A null item returns false without calling the base class; every other case
                // returns the base result.
                return false;
            }
        } else {
            loginDialog(getString(R.string.not_login));
        }
        return super.onClusterItemClick(myItem);
    }

    /**
     * 获取路线导航信息
     *
     * @param point
     */
    private void getRoute(LatLng point) {
        // Requests walking directions from the user's position to the bike through apiService.
        Map<String, String> map = new HashMap<>();
        // Origin and destination are sent as latitude,longitude text.
        map.put("origin", String.format("%s,%s", curLat, curLng));
        map.put("destination", String.format("%s,%s", point.latitude, point.longitude));
        map.put("mode", "walking"); // driving, walking, bicycling
        map.put("key", "YOUR_GOOGLE_MAPS_API_KEY");

        apiService.getRoute(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MainActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Log.i(TAG, "onResponse: " + jsonObject.toString());

                try {
                    jsonObject.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Route.parser builds the route, and isRouteOk decides between drawing it and
                // showing the error address.
                Route route = Route.parser(jsonObject);
                Log.i(TAG, "onResponse: distance=" + route.getDistance());
                if (route.isRouteOk()) {
                    Log.i("=======line======", "okokokok");
                    // The old route is removed before the new one is drawn and the camera fits it.
                    overlay.removeFromMap();
                    overlay.setRoute(route);
                    overlay.addToMap();
                    overlay.zoomToSpan();

                    txRouteTime.setText(route.getDurationMinute());
                    // Distance is divided by 1000 for kilometres before formatting.
                    double distance = route.getDistance() / 1000;
                    txRouteDistance.setText(CommonUtils.DoubleRetainOne(distance));
                    txRouteAddress.setText(route.getEndAddress());
                    address.setText(route.getEndAddress());
                } else {
                    Log.i("=======line======", "nononono!!!!");
                    txRouteAddress.setText(R.string.route_address_error);
                }
                // The shown address, or the error text, is saved as address for makeAnAppointment.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("address", txRouteAddress.getText().toString());
                editor.commit();
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MainActivity.this);
                CommonUtils.serviceError(MainActivity.this, t);
            }
        });
    }

    /**
     * 地图回调
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        Log.i(TAG, "onMapReady: map 加载完成");
        // First padding pass once the map exists; later passes come from the popup layout
        // listener.
        imgLocation.getLocationInWindow(btUserLocation);
        setBottomMapPadding(screenHeight - btUserLocation[1] - imgLocation.getHeight());
    }

    /**
     * 获取附近单车数量
     *
     * @param lat
     * @param lng
     * @param destLat
     * @param destLng
     */
    private void getBike(double lat, double lng, double destLat, double destLng) {
        // The normal bike fetch is skipped in the ghost and low-battery views so it cannot
        // overwrite their pins. The renderer is reset to the default style first.
        if (currentFilterID == R.id.ghostBikePin || currentFilterID == R.id.lowBatteryPin) return;
        getClusterRendererByType(Constants.BIKE_TYPE.DEFAULT);

        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        // lat and lng carry the search target (the map centre after a move); cur_lat and cur_lng
        // carry the user's position.
        map.put("industryType", "9");
        map.put("requestType", "30001");
        map.put("cur_lat", String.valueOf(lat));
        map.put("cur_lng", String.valueOf(lng));
        map.put("lat", String.valueOf(destLat));
        map.put("lng", String.valueOf(destLng));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .getBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // Successful bodies go to updateWithBikeResponse, which also hides the
                        // progress bar.
                        updateWithBikeResponse(response);
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fetches stop areas (requestType 30014) near the target. With ids, the result is the
     * restricted set: it goes to redList and a second call without ids follows. Without ids, the
     * areas go to areaList and are drawn together with redList.
     */
    private void getStopArea(double lat, double lng, double destLat, double destLng, String sp_red_bike_area_id) {
        // Like getBike, stop-area fetches are skipped in the ghost and low-battery views.
        if (currentFilterID == R.id.ghostBikePin || currentFilterID == R.id.lowBatteryPin) return;
        Log.d(TAG, "getStopArea: ");
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30014");
        map.put("token", sp.getString("token", "null"));
        map.put("cur_lat", String.valueOf(lat));
        map.put("cur_lng", String.valueOf(lng));
        map.put("lat", String.valueOf(destLat));
        map.put("lng", String.valueOf(destLng));
        // ids are sent only in the restricted-area step.
        if (!TextUtils.isEmpty(sp_red_bike_area_id)) {
            map.put("ids", sp_red_bike_area_id);
        }
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .getStopArea(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        Log.i(TAG, "获得停车区域: " + jsonObject.toString());
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                Type type = new TypeToken<List<StopAreaBean>>() {
                                }.getType();
                                List<StopAreaBean> stopAreaBeanList = gson.fromJson(jsonArray.toString(), type);
                                Log.d(TAG, "onResponse: getStopArea: " + jsonArray.length());
                                // An empty array leaves the areas and parking pins as they were.
                                if (jsonArray.length() != 0) {
                                    if (!TextUtils.isEmpty(sp_red_bike_area_id)) {
                                        // The restricted list replaces redList, and the follow-up
                                        // call is posted through handler.
                                        redList = stopAreaBeanList;
                                        handler.sendEmptyMessage(HANDLER_MAP_RED_AREA);
                                    } else {
                                        // Ordinary areas are added with false and restricted ones
                                        // with true; setMapStopArea then draws areaList within the
                                        // boundary.
                                        addAreaList(stopAreaBeanList, false);
                                        if (redList.size() > 0)
                                            addAreaList(redList, true);
                                        setMapStopArea(areaList, boundaryArea);
                                    }
                                    // Parking pins are refreshed from this response in both
                                    // branches. They stay hidden in the bike-only filter but are
                                    // cached for later.
                                    if (parkingCluster != null) {
                                        parkingCluster.clearItems();
                                        currentStopMarkerList = stopAreaBeanList;
                                        if (currentFilterID != R.id.bikePin) {
                                            parkingCluster.addItems(stopAreaBeanList);
                                        }
                                        parkingCluster.cluster();
                                    }
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * Replaces all map content with ghost or low-battery bikes. Cached pins and the whole map are
     * cleared and the renderer is switched to the type; then the bike endpoint is called with the
     * given request code.
     */
    private void getGhostOrLowBattery(String requestType, Constants.BIKE_TYPE type,
                                      double lat, double lng, double destLat, double destLng) {
        // hide other markers
        shouldShowParkingPins(false);
        shouldShowBikePins(false);
        mMap.clear(); // clears street markers and bike cluster

        // The renderer is switched before the request so the pins draw in the ghost or low-battery
        // style.
        getClusterRendererByType(type);

        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "9");
        map.put("requestType", requestType);
        map.put("token", sp.getString("token", "null"));
        map.put("cur_lat", String.valueOf(lat));
        map.put("cur_lng", String.valueOf(lng));
        map.put("lat", String.valueOf(destLat));
        map.put("lng", String.valueOf(destLng));

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .getBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        updateWithBikeResponse(response);
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Util method to add pins on map
     *
     * @param response - from request
     */
    private void updateWithBikeResponse(Response<JSONObject> response) {
        // Shared by the normal and the ghost/low-battery requests; the renderer style set before
        // the request decides how the pins look.
        JSONObject jsonObject = response.body();
        Gson gson = new GsonBuilder().create();
        Log.i(TAG, "onResponse: ===============附近的单车" + jsonObject.toString());
        try {
            int code = jsonObject.getInt("code");
            if (code == 200) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                List<MyItem> myBikeItems = new ArrayList<>();
                Log.d(TAG, "onResponse: getBike: " + jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject data = (JSONObject) jsonArray.get(i);
                    NearbyBike nearbyBike = gson.fromJson(data.toString(), NearbyBike.class);
                    // Each bike becomes a cluster item carrying number, price, bid, redpackRuleVo,
                    // readpack and typeCount from the payload.
                    MyItem myItem = new MyItem(nearbyBike.getgLat(), nearbyBike.getgLng());
                    myItem.setNumber(nearbyBike.getNumber());
                    myItem.setPrice(String.valueOf(nearbyBike.getPrice()));
                    myItem.setBid(Integer.valueOf(nearbyBike.getBid()));
                    myItem.setRedpackRuleVo(nearbyBike.getRedpackRuleVo());
                    myItem.setReadpack(nearbyBike.getReadpack());
                    myItem.setTypeCount(nearbyBike.getTypeCount());
                    myBikeItems.add(myItem);
                }
                if (mClusterManager != null) {
                    mClusterManager.clearItems();
                    // The cache is replaced only when the cluster manager exists, so filters
                    // re-show the last list that was drawn.
                    currentBikeList = myBikeItems;
                    mClusterManager.addItems(myBikeItems);
                    mClusterManager.cluster();
                }
            } else {
                CommonUtils.onFailure(MainActivity.this, code, TAG);
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 去掉或者加入禁区
     *
     * @param lat
     * @param lng
     * @param destLat
     * @param destLng
     * @param ids
     */
    private void getRedArea(double lat, double lng, double destLat, double destLng, String ids) {
        // Restarts area drawing. In the ghost and low-battery views it returns; otherwise it
        // clears the map and areaList. With ids it fetches restricted areas first; without ids it
        // empties redList so only ordinary areas are drawn.
        if (currentFilterID == R.id.ghostBikePin || currentFilterID == R.id.lowBatteryPin) return;
        if (mMap != null) {
            mMap.clear();
            Log.i(TAG, "getRedArea: 调用了清空Map方法");
        }
        areaList.clear();
        if (!TextUtils.isEmpty(ids)) {
            getStopArea(lat, lng, destLat, destLng, ids);
        } else {
            if (redList.size() > 0)
                redList.clear();
            getStopArea(lat, lng, destLat, destLng, "");
        }
    }

    /**
     * 单车预约
     */
    private void setReserve() {
        // bikeId must have been set by a bike tap. The progress dialog is dismissed in both
        // callbacks.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30002");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeId", bikeId);

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .subscribeBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        Log.i(TAG, "---->预约单车=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String data = jsonObject.getString("data");
                                int time = jsonObject.getInt("timeOut");
                                // timeOut is in minutes: 15 starts a 900-second countdown.
                                if ("1".equals(data)) {
                                    llRouteInfo.setVisibility(View.GONE);
                                    llReservationInfo.setVisibility(View.VISIBLE);
                                    llBikeUse.setVisibility(View.GONE);
                                    // Text is copied from the route panel, so that panel must have
                                    // been filled by the bike tap.
                                    txReserveNumber.setText(txRouteId.getText().toString());
                                    address.setText(txRouteAddress.getText().toString());
                                    startDownTime(time * 60);
                                }
                            } else if (code == 30001) {//单车在骑行中
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_is_use));
                            } else if (code == 30002) {//单车已经损坏不可使用
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_damaged));
                            } else if (code == 30003) {//单车已经报废不可使用
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_scrapped));
                            } else if (code == 30004) {//单车已经被预约
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bicycle_has_been_reservation));
                            } else if (code == 30005) {//上锁成功
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.bike_lock_success));
                            } else if (code == 30006) {//存在一个预约中的单车
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.has_a_bike_of_appointment));
                            } else if (code == 30007) {//未通过认证
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.not_through_the_certification));
                            } else if (code == 30008) {//余额不足
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.not_sufficient_funds));
                            } else if (code == 30009) {//存在未支付的订单
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.have_unpaid_orders));
                            } else if (code == 30016) { // a bike within 30 meters
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.residue_count_text_two));
                            } else if (code == 30018) {    // low battery
                                CommonUtils.hintDialog(MainActivity.this, getString(R.string.low_battery));
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * 单车取消预约
     */
    public void setUnReserve() {
        // Called by the cancel buttons and when the countdown reaches 0. Only data "1" stops the
        // countdown and returns the screen to idle.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30003");
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .cancelSubscribeBike(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MainActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                String data = jsonObject.getString("data");
                                if ("1".equals(data)) {
                                    // The countdown stops only after the server confirms the
                                    // cancellation.
                                    stopDownTime();
                                    llRouteInfo.setVisibility(View.GONE);
                                    llReservationInfo.setVisibility(View.GONE);
                                    llBikeUse.setVisibility(View.GONE);
                                    refreshImg.setVisibility(View.VISIBLE);
                                    scanImg.setVisibility(View.VISIBLE);
                                    tvUnlockBike.setVisibility(View.VISIBLE);
                                    overlay.removeFromMap();
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MainActivity.this);
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * 开始定时更新单车行驶路径
     */
    private void startUpdateBikeWay() {
        // The first upload is sent at once; the handler then repeats it every 5 s while
        // isUpdateBikeWay stays true.
        isUpdateBikeWay = true;
        handler.sendEmptyMessage(HANDLER_UPLOAD_LOCATION);
    }

    /**
     * 停止更新单车行驶路径
     */
    private void stopUpdateBikeWay() {
        // Clearing both the flag and the pending message stops the loop; a response already in
        // flight can still update the panel.
        isUpdateBikeWay = false;
        handler.removeMessages(HANDLER_UPLOAD_LOCATION);
    }

    /**
     * Performs the same actions as the ButterKnife handlers above for views routed here; a change
     * to one should be mirrored in the other.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_layout:
            case R.id.ivMenu: //个人中心按钮
                if (isLogin()) {
                    startActivity(new Intent(this, AccountActivity.class));
                } else {
                    loginDialog(getString(R.string.not_login));
                }
                break;
            case R.id.img_scan: //扫描按钮
                if (isLogin()) {
                    getCameraPermission(1);
                } else {
                    loginDialog(getString(R.string.not_login));
                }
                break;
            case R.id.img_refresh: //刷新按钮
                getLocationPermission(4);
                break;
            case R.id.img_location: //定位按钮
                getLocationPermission(3);
                break;
            case R.id.btn_reservation_confirm:  //预约按钮
                setReserve();
                break;
            case R.id.btn_cancel_reservation: //取消预约按钮
            case R.id.btn_cancel_reservation2: //取消预约按钮
                setUnReserve();
                break;
            case R.id.btn_cancel: //取消按钮
                llRouteInfo.setVisibility(View.GONE);
                llReservationInfo.setVisibility(View.GONE);
                llBikeUse.setVisibility(View.GONE);
                refreshImg.setVisibility(View.VISIBLE);
                scanImg.setVisibility(View.VISIBLE);
                tvUnlockBike.setVisibility(View.VISIBLE);
                overlay.removeFromMap();
                break;

            // filters
            case R.id.ghostBikePin:
            case R.id.bikePin:
            case R.id.parkPin:
            case R.id.bikeParkPin:
            case R.id.lowBatteryPin:
                if (currentFilterID == v.getId()) {
                    previousFilterId = currentFilterID;
                    currentFilterID = 0;
                    setPinsVisiblity();
                } else {
                    currentFilterID = v.getId();
                    closeFilterContainer();
                    switch (v.getId()) {
                        case R.id.bikeParkPin:
                            if (shouldForceRefresh(previousFilterId)) {
                                getRedArea(curLat, curLng, curLat, curLng, "");
                                getBike(curLat, curLng, curLat, curLng);
                            } else {
                                shouldShowBikePins(true);
                                shouldShowParkingPins(true);
                            }
                            break;
                        case R.id.bikePin:
                            if (shouldForceRefresh(previousFilterId)) {
                                getRedArea(curLat, curLng, curLat, curLng, "");
                                getBike(curLat, curLng, curLat, curLng);
                            } else {
                                shouldShowBikePins(true);
                                shouldShowParkingPins(false);
                            }
                            break;
                        case R.id.parkPin:
                            if (shouldForceRefresh(previousFilterId)) {
                                getRedArea(curLat, curLng, curLat, curLng, "");
                                getBike(curLat, curLng, curLat, curLng);
                            } else {
                                shouldShowBikePins(false);
                                shouldShowParkingPins(true);
                            }
                            break;
                        case R.id.ghostBikePin:
                            getGhostOrLowBattery("30024",
                                    Constants.BIKE_TYPE.GHOST, curLat, curLng, curLat, curLng);
                            break;
                        case R.id.lowBatteryPin:
                            getGhostOrLowBattery("30023",
                                    Constants.BIKE_TYPE.LOW_BATTERY, curLat, curLng, curLat, curLng);
                            break;
                    }
                }
                break;
            case R.id.btGhostRouteInfo:
            case R.id.btGhostReserve:
                Intent intent = new Intent(this, UserGuideSubmitThreeActivity.class);
                intent.putExtra("GHOST_BIKE_KEY", true);
                intent.putExtra("number", currentBikeNumber);
                startActivity(intent);
                break;
            case R.id.banner_layout:
                bannerClick();
                break;
            case R.id.banner_cancel_layout:
                bannerLayout.setVisibility(View.GONE);
                myApplication.isShowAdvertising = false;
                break;
        }
    }

    /**
     * When the previous filter was ghost or low battery, clears both clusters and the whole map
     * and returns true. The caller then refetches instead of re-showing the caches.
     */
    private boolean shouldForceRefresh(int filterId) {
        if (filterId == R.id.ghostBikePin || filterId == R.id.lowBatteryPin) {
            clearClusters();
            mMap.clear();
            return true;
        }
        return false;
    }

    private void closeFilterContainer() {
        // 0 means nothing was chosen, so the bike filter is used before the container collapses.
        if (currentFilterID == 0) currentFilterID = R.id.bikePin;
        for (int i = 0; i < llFilterContainer.getChildCount(); i++) {
            View child = llFilterContainer.getChildAt(i);
            child.setVisibility(child.getId() != currentFilterID ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Uploads one ride point (requestType 30005) for the bike number saved at unlock. The point
     * comes from update_lat and update_lng in shared; on the first call both are empty, so the
     * user's position is sent and handed to saveUpdateLatLng.
     */
    private void updateBikeWay() {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "30005");
        map.put("token", sp.getString("token", "null"));
        map.put("bikeNumber", sp.getString("number", "null"));
        // These two keys are read from shared, not sp.
        String update_lat = shared.getString("update_lat", "");
        String update_lng = shared.getString("update_lng", "");
        if (!TextUtils.isEmpty(update_lat) && !TextUtils.isEmpty(update_lng)) {
            map.put("lat", shared.getString("update_lat", ""));
            map.put("lng", shared.getString("update_lng", ""));
        } else {
            //第一次更新单车骑行路径，lat、lng = 自己的经纬度。
            map.put("lat", String.valueOf(curLat));
            map.put("lng", String.valueOf(curLng));
            saveUpdateLatLng(curLat, curLng, false);
        }

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .updateBikeWay(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        Log.i(TAG, "---->更新单车骑行路径=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int type = jsonObject.getInt("type");
                                Log.i(TAG, "---->type=" + type);
                                // This endpoint numbers its states differently from
                                // getBikeUseInfo: 1 riding, 2 ended.
                                if (type == 1) { //骑行中
                                    updateRiding(gson, data);
                                } else if (type == 2) { //骑行结束
                                    updateRidingEnd(gson, data);
                                }
                            } else {
                                CommonUtils.onFailure(MainActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * 更新骑行路径(骑行中)
     *
     * @param gson
     * @param data
     */
    private void updateRiding(Gson gson, JSONObject data) {
        // Refreshes the riding panel on each upload response. Cost comes from getAmount and the
        // number from preferences, not from the payload.
        isRiding = true;

        StartBike startBike = gson.fromJson(data.toString(), StartBike.class);
        Log.i(TAG, "更新骑行路径(骑行中)" + startBike.toString());
        // Distance arrives in metres as text and is shown in kilometres; calorie also arrives as
        // text.
        double distance = Double.parseDouble(startBike.getDistance()) / 1000;
        useDistance.setText(CommonUtils.DoubleRetainOne(distance));
        useTime.setText(startBike.getDuration());
        double calorie = Double.parseDouble(startBike.getCalorie());
        useEnergy.setText(CommonUtils.DoubleRetainOne(calorie));
        useCost.setText(startBike.getAmount());
        useNum.setText(sp.getString("number", "null"));
        outArea = startBike.getOut_area();
        if ("0".equals(outArea)) {
            descriptionText.setText(getString(R.string.in_use_text));
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.top_bg));
        } else if ("1".equals(outArea)) {
            descriptionText.setText(getString(R.string.in_use_exceed_text));
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.main_colors));
            if ("0".equals(startBike.getStatus())) {
                stopUpdateBikeWay(); //停止更新单车的骑行路径.
                handler.sendEmptyMessage(HANDLER_DISCONNECT);
                if (borderDialog == null) {
                    borderDialog = new BorderDialog(this, new BorderDialog.ConfirmBtn() {
                        @Override
                        public void confirmClick(View view) {
                            getCameraPermission(1);
                            borderDialog.dismiss();
                            borderDialog = null;
                        }
                    }, 0);
                } else {
                    if (!borderDialog.isShowing()) {
                        borderDialog.show();
                    }
                }
            }
        } else if ("2".equals(outArea)) {
            descriptionText.setTextColor(ContextCompat.getColor(this, R.color.top_bg));
            if ("0".equals(startBike.getStatus())) {
                stopUpdateBikeWay();
                handler.sendEmptyMessage(HANDLER_DISCONNECT);
                if (forbidDialog == null) {
                    forbidDialog = new ForbidDialog(this, new ForbidDialog.ConfirmBtn() {
                        @Override
                        public void confirmClick(View view) {
                            getCameraPermission(1);
                            forbidDialog.dismiss();
                            forbidDialog = null;
                        }
                    }, 0);
                } else {
                    if (!forbidDialog.isShowing()) {
                        forbidDialog.show();
                    }
                }
            }
        }
        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.VISIBLE);
        refreshImg.setVisibility(View.INVISIBLE);
        scanImg.setVisibility(View.GONE);
        tvUnlockBike.setVisibility(View.INVISIBLE);
        // Bike pins and the route are cleared on every response while riding.
        if (mClusterManager != null) {
            Log.i("-=-=-=-=-=-=-=-=-=-=", "更新单车骑行路径清理了。。。。。");
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
        overlay.removeFromMap();
    }

    /**
     * 更新骑行路径(骑行结束)
     *
     * @param gson
     * @param data
     */
    private void updateRidingEnd(Gson gson, JSONObject data) {
        // Same reset as ridingEnd, but it opens the summary with type 2 and delays the Bluetooth
        // disconnect by 2 s.
        isRiding = false;
        callUnlocking = false;
        stopUpdateBikeWay(); //停止更新单车的骑行路径.
        EndBike endBike = gson.fromJson(data.toString(), EndBike.class);
        Log.i(TAG, "更新骑行路径(骑行结束)" + endBike.toString());
        Intent intent = new Intent(this, TripDetailActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("endBike", endBike);
        startActivity(intent);

        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        refreshImg.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.VISIBLE);
        tvUnlockBike.setVisibility(View.VISIBLE);
        setCenter();
        handler.sendEmptyMessageDelayed(HANDLER_DISCONNECT, 2 * 1000);
        if (redList.size() > 0) {
            redList.clear();
        }
    }

    /**
     * 发送关锁
     */
    private void setUnLockClose(final int runTime, final long timestamp) {
        // Tells the server the lock closed (requestType 30018), with ride time and lock timestamp.
        // Each caller sets isUnLockClose right after calling, so later close events for the same
        // ride return here.
        if (isUnLockClose) {
            return;
        }
        Map<String, String> secMap = new HashMap<>();
        secMap.put("requestType", "30018");
        secMap.put("token", sp.getString("token", "null"));
        secMap.put("number", sp.getString("number", "null"));
        secMap.put("uid", sp.getString("uId", "null"));
        secMap.put("date", String.valueOf(timestamp)); //记录的时间戳
        secMap.put("runTime", String.valueOf(runTime)); //骑行时间
        // Lock battery level is sent only when one was saved.
        String sp_lock_power = sp.getString("sp_lock_power", "");
        if (!TextUtils.isEmpty(sp_lock_power)) {
            secMap.put("power", sp_lock_power);
        }
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(MapService.class)
                .runEnd(secMap)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        Log.i(TAG, "---->通知服务器关锁=" + response.body());
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            // Once a code is read, the lock is acknowledged and a disconnect is
                            // scheduled in 2 s, whatever the result.
                            mBLEService.setLockResponse();
                            handler.sendEmptyMessageDelayed(HANDLER_DISCONNECT, 2 * 1000);
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                int type = jsonObject.getInt("type");
                                Log.i(TAG, "---->type=" + type);
                                // Only type 2 finishes the ride here.
                                if (type == 2) { //骑行结束
                                    updateRidingEnd(gson, data);
                                    Log.i(TAG, "onResponse: ===============关锁成功，跳转结束界面");
                                }
                            } else {
                                // 30012 and 30015 set outArea to the values the status calls use
                                // for the border and forbid dialogs, stop uploads and show that
                                // dialog.
                                if (code == 30012) {
                                    outArea = "1";
                                    stopUpdateBikeWay();
                                    descriptionText.setText(getString(R.string.in_use_exceed_text));
                                    descriptionText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.main_colors));
                                    if (borderDialog == null) {
                                        borderDialog = new BorderDialog(MainActivity.this, new BorderDialog.ConfirmBtn() {
                                            @Override
                                            public void confirmClick(View view) {
                                                getCameraPermission(1);
                                                borderDialog.dismiss();
                                                borderDialog = null;
                                            }
                                        }, 0);
                                    } else {
                                        if (!borderDialog.isShowing()) {
                                            borderDialog.show();
                                        }
                                    }
                                } else if (code == 30015) {
                                    outArea = "2";
                                    stopUpdateBikeWay();
                                    descriptionText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.top_bg));
                                    if (forbidDialog == null) {
                                        forbidDialog = new ForbidDialog(MainActivity.this, new ForbidDialog.ConfirmBtn() {
                                            @Override
                                            public void confirmClick(View view) {
                                                getCameraPermission(1);
                                                forbidDialog.dismiss();
                                                forbidDialog = null;
                                            }
                                        }, 0);
                                    } else {
                                        if (!forbidDialog.isShowing()) {
                                            forbidDialog.show();
                                        }
                                    }
                                } else {
                                    CommonUtils.onFailure(MainActivity.this, code, TAG);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        CommonUtils.serviceError(MainActivity.this, t);
                    }
                });
    }

    /**
     * Lock-close time from the unlock broadcast; while it is set, getBikeUseInfo sends it as data.
     */
    private String closeTimestamp;

    /**
     * True once the ride upload loop has started for the current ride. Ride end, scan, input, lock
     * close and onStop clear it, so the next status call or broadcast can start the loop again.
     */
    private boolean callUnlocking;

    /**
     * Dispatches app broadcasts by action. Every broadcast first collapses the bottom sheet.
     */
    private class MyBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int runTime;
            long timestamp;
            String sp_red_bike_area_id;

            closeBottomSheet();

            // unlocking_success carries the bike number, run time, close timestamp and boundary.
            if ("unlocking_success".equals(intent.getAction())) {
                String bikeNumber = intent.getStringExtra("number");
                String runTime_s = intent.getStringExtra("runTime");
                // A timestamp means the unlock screen ended with the lock already closed; no
                // timestamp means a ride has begun.
                closeTimestamp = intent.getStringExtra("timestamp");
                boundaryArea = (BoundaryArea) intent.getSerializableExtra("boundaryArea");
                // The boundary is redrawn only when the broadcast carries one.
                if (boundaryArea != null) setBoundaryArea(boundaryArea);
                Log.i(TAG, "=====bike_number=====" + bikeNumber + "--runTime--" + runTime_s + "--closeTimestamp--" + closeTimestamp);
                SharedPreferences.Editor editor = sp.edit();
                // commit stores the number synchronously, before the upload loop reads it.
                editor.putString("number", bikeNumber);
                editor.commit();
                // Ignored when tracking is already running for this ride.
                if (!callUnlocking) {
                    sp_red_bike_area_id = sp.getString("sp_red_bike_area_id", "");
                    getRedArea(curLat, curLng, curLat, curLng, sp_red_bike_area_id);
                    if (TextUtils.isEmpty(closeTimestamp)) {
                        startUpdateBikeWay();
                        callUnlocking = true;
                        isUnLockClose = false; //新的骑行：允许再次通知服务器关锁
                    } else {
                        // The close is sent only if runTime came along; callUnlocking stays false
                        // either way.
                        if (!TextUtils.isEmpty(runTime_s)) {
                            runTime = Integer.parseInt(runTime_s);
                            timestamp = Long.parseLong(closeTimestamp);
                            setUnLockClose(runTime, timestamp);
                            isUnLockClose = true;
                            Log.i(TAG, "onReceive: 开锁界面结束，调用了主界面通知服务器关锁");
                        }
                        callUnlocking = false;
                    }
                }
            } else if ("map_init_get_bike".equals(intent.getAction())) {
                // Map ready: load areas and bikes, then restore the reservation route or ride
                // tracking according to bikeState.
                getRedArea(curLat, curLng, curLat, curLng, "");
                getBike(curLat, curLng, curLat, curLng);
                if (bikeState == 1) { //预约中
                    // Routes to the saved reserved-bike position, or to the fallback coordinates
                    // if none is saved.
                    LatLng latLng = new LatLng(Double.parseDouble(sp.getString("latitude", BUCHAREST_LATITUDE)),
                            Double.parseDouble(sp.getString("longitude", BUCHAREST_LONGITUDE)));
                    getRoute(latLng);
                } else if (bikeState == 2) { //骑行中
                    // Once per ride, as in areRiding.
                    if (!callUnlocking) {
                        sp_red_bike_area_id = sp.getString("sp_red_bike_area_id", "");
                        getRedArea(curLat, curLng, curLat, curLng, sp_red_bike_area_id);
                        Log.i("-------------", "地图初始化调用了骑行状态");
                        startUpdateBikeWay(); //更新单车行驶路径
                        callUnlocking = true;
                    }
                }
            } else if ("map_move_end".equals(intent.getAction())) {
                // Coordinates default to 0 if the broadcast lacks them.
                double destLat = intent.getDoubleExtra("Latitude", 0);
                double destLng = intent.getDoubleExtra("Longitude", 0);
                long currentTimeMillis = System.currentTimeMillis();
                // The ghost and low-battery views ignore map moves entirely.
                if (currentFilterID == R.id.ghostBikePin || currentFilterID == R.id.lowBatteryPin)
                    return;
                // Throttle: a request at most every 40 s. Example: last request at 0 ms and a move
                // at 30000 ms give 30000 > 40000 false, so only re-clustering runs.
                // lastRequestTimestamp starts at 0, so the first move always passes.
                if (shouldReq(currentTimeMillis)) { // let only few requests per minute
                    lastRequestTimestamp = currentTimeMillis;
                    // Recorded as the refresh target for mapRefresh.
                    currentLat = destLat;
                    currentLng = destLng;
                    Log.i(TAG, "目的地经纬度=" + destLat + "---" + destLng + "当前经纬度=" + curLat + ">>" + curLng);
                    // Refreshes only when no panel is open, so a chosen bike's route or the ride
                    // view is not wiped.
                    if (llRouteInfo.getVisibility() == View.GONE
                            && llReservationInfo.getVisibility() == View.GONE
                            && llBikeUse.getVisibility() == View.GONE) {
                        if (isMapMoveUpdate) {
                            if (mMap != null) {
                                mMap.clear(); // cleaning markers in order to not have duplicates
                                Log.i(TAG, "onReceive: 地图移动调用了清空Map方法");
                            }
                            // areaList is emptied along with the map so the next draw does not
                            // repeat areas.
                            areaList.clear();

                            getBike(curLat, curLng, destLat, destLng);
                            // Stop areas are fetched here without ids, so the restricted areas in
                            // redList are added back while drawing.
                            getStopArea(curLat, curLng, destLat, destLng, "");
                            isMapMoveUpdate = false;
                            //每５s更新地图单车机场，刷新地图
                            handler.sendEmptyMessageDelayed(HANDLER_MAP_MOVE_UPDATE, UPLOAD_LOCATION_DELAY);
                            Log.i(TAG, "onReceive: 地图移动刷新数据了");
                        } else {
                            Log.i(TAG, "onReceive: 地图移动了，但没到刷新数据时间！！！！");
                        }
                    }
                } else {
                    Log.d(TAG, "onReceive: shouldn't make Req");
                    // Inside the throttle window, pins are only re-clustered for the new camera.
                    if (mClusterManager != null && parkingCluster != null) {
                        mClusterManager.cluster();
                        parkingCluster.cluster();
                    }
                    CameraPosition cameraPosition = mMap.getCameraPosition();
                    float zoom = cameraPosition.zoom;
                    // Zoomed in past ZOOM_AREA, each parking area with its own marker shows its
                    // polygon only while that marker lies in the visible region. Zoomed out,
                    // showPolygon(null) is called.
                    if (zoom > ZOOM_AREA) {
                        for (StopAreaBean stopAreaBean : currentStopMarkerList) {
                            Marker parkingMarker = parkingRenderer.getMarker(stopAreaBean);
                            if (parkingMarker != null) {
                                // Polygons are looked up by stop-area id.
                                Polygon polygon = parkingPolygons.get(stopAreaBean.getId());
                                if (polygon != null) {
                                    polygon.setVisible(shouldMakeVisible(parkingMarker));
                                }
                            }
                        }
                    } else {
                        showPolygon(null);
                    }
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_LOCK_CLOSE_STATUS".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: 主界面接收到设备关锁指令");
                // Lock close from BLE: uploads stop and the close is reported once; other status
                // values are only logged.
                int status = intent.getIntExtra("status", 0);
                runTime = intent.getIntExtra("runTime", 0);
                timestamp = intent.getLongExtra("timestamp", 0);
                Log.i(TAG, "onReceive: runTime=" + runTime);
                Log.i(TAG, "onReceive: status=" + status);
                Log.i(TAG, "onReceive: timestamp=" + timestamp);
                if (status == 0) {  // 0为关锁
                    callUnlocking = false;
                    stopUpdateBikeWay();
                    setUnLockClose(runTime, timestamp);
                    isUnLockClose = true;
                    Log.i(TAG, "onReceive: 设备通知关锁了，调用了主界面通知服务器关锁");
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_WRITE_NOTIFY".equals(intent.getAction())) {
                // During a ride, a successful notify write is followed by a key request to the
                // lock.
                if (bikeState == 2) {
                    Log.i(TAG, "onReceive: 通知写成功，准备获取key");
                    mBLEService.getOpenKey();
                }
            } else if ("com.zenraren.lockble.ACTION_BLE_GET_KEY".equals(intent.getAction())) {
                // Key arrival is only logged.
                if (bikeState == 2) {
                    Log.i(TAG, "onReceive: KEY获取成功，可以进行通信了");
                }
            } else if ("log_out".equals(intent.getAction())) {
                // Logging out during a ride stops path uploads.
                if (bikeState == 2) {
                    stopUpdateBikeWay();
                }
            } else if ("google_push_broadcast".equals(intent.getAction())) {
                // A push broadcast also stops path uploads.
                stopUpdateBikeWay();
            } else if ("com.zenraren.lock.ble.gprs.ACTION_BLE_STATE_ON".equals(intent.getAction())) { // - 系统事件监控
                // When Bluetooth turns on mid-ride, the saved lock MAC becomes the service's scan
                // target, the field areRiding checks before autoConnect.
                if (isRiding && mBLEService != null) {
                    String sp_mac_address = sp.getString("sp_mac_address", "");
                    if (!TextUtils.isEmpty(sp_mac_address)) {
                        Log.i(TAG, "onReceive: ---主界面----系统开启蓝牙广播");
                        mBLEService.scanForStemMAC = sp_mac_address;
                    }
                }
            }
        }
    }

    /**
     * True when the marker lies inside the camera's visible bounds.
     */
    private boolean shouldMakeVisible(Marker parkingMarker) {
        LatLng position = parkingMarker.getPosition();
        // The visible region is recomputed from the current projection on each call.
        LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        return latLngBounds.contains(position);
    }

    /**
     * True only when strictly more than MAP_REFRESH_TIME_MS has passed since the last accepted
     * request.
     */
    private boolean shouldReq(long currentTimeMillis) {
        return currentTimeMillis - lastRequestTimestamp > MAP_REFRESH_TIME_MS;
    }

    /**
     * Time of the last accepted map-move request; 0 until the first one.
     */
    private long lastRequestTimestamp;

    @Override
    protected void onStop() {
        super.onStop();
        // Removing every message ends the countdown, the upload loop and pending disconnects. The
        // status call in onStart restarts whatever is still active.
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
        handler.removeMessages(HANDLER_MAP_MOVE_UPDATE);
        handler.removeMessages(HANDLER_MAP_RED_AREA);
        handler.removeCallbacksAndMessages(null);
        callUnlocking = false; //更新骑行路径已停止，回到界面时由 areRiding 重新开始
        // Location updates continue during a ride.
        if (!isRiding && mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    /**
     * Empties both cluster managers and redraws them with no items.
     */
    private void clearClusters() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }

        if (parkingCluster != null) {
            parkingCluster.clearItems();
            parkingCluster.cluster();
        }
    }

    /**
     * - get rid of previous bike ones
     * - add new bike ones
     * - renders Cluster items with user position, on some specific constants and colors
     *
     * @param bikeType - enum
     */
    private void getClusterRendererByType(Constants.BIKE_TYPE bikeType) {
        // A fresh renderer is built on each call. Old cluster markers are cleared first so markers
        // in the previous style don't remain.
        BikeRenderer bikeRenderer = new BikeRenderer(getApplicationContext(), mMap, mClusterManager);
        bikeRenderer.setBikeType(bikeType);
        mClusterManager.getClusterMarkerCollection().clear();
        mClusterManager.setRenderer(bikeRenderer);
        mClusterManager.setBikeClusterRenderer(bikeType);
    }

    private void closeBottomSheet() {
        // Used on resume, on map refresh and at the start of every broadcast.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Distance from user's position and the Pin.
     *
     * @param position - latLng obj
     * @return true || false
     */
    private boolean shouldShowGhost(LatLng position) {
        // Reuses currentMarkerLocation for the bike's position.
        currentMarkerLocation.setLatitude(position.latitude);
        currentMarkerLocation.setLongitude(position.longitude);
        // The map's own location is read only while the my-location layer is on; otherwise
        // mapLocation keeps its previous value.
        if (mMap.isMyLocationEnabled()) {
            mapLocation = mMap.getMyLocation();
        }
        // If either latitude is 0 the answer is false. The map's location is used when the user is
        // within 30 m of currentCityLocation, and userLocation otherwise. Example: a bike 80 m
        // away gives true, one 150 m away false.
        if (userLocation.getLatitude() != 0 && currentMarkerLocation.getLatitude() != 0) {
            if (mapLocation != null && mapLocation.getLatitude() != 0
                    && currentCityLocation.distanceTo(userLocation) <= MIN_RADIUS_AREA // = 30m
            ) {
                return mapLocation.distanceTo(currentMarkerLocation) <= GHOST_BIKE_RADIUS_METERS; // = 100m
            } else {
                return userLocation.distanceTo(currentMarkerLocation) <= GHOST_BIKE_RADIUS_METERS;
            }
        }

        return false;
    }

    /**
     * - Calculate distance bw. user position and Ghost bike
     * via Cluster Manager (shouldShowGhost())
     */
    private void checkGhostBikeReserve() {
        // Uses the reserved bike's position saved in preferences.
        LatLng position = new LatLng(Double.parseDouble(sp.getString("latitude", "")),
                Double.parseDouble(sp.getString("longitude", "")));
        boolean shouldShowGhost = shouldShowGhost(position);
        // Shows the ghost-report button on the reservation panel for a bike within 100 m.
        btGhostReserve.setVisibility(shouldShowGhost ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isTopBarVisible() {
        // This screen hides the base top bar.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver, binding and service that initView registered, bound and started.
        unregisterReceiver(myBroadCast);
        unbindService(mServiceConnection);
        stopService(gattServiceIntent);
    }

}
