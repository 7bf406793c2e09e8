/*
 * Hosts a Google map whose user position comes from the AMap location SDK instead of the map's own
 * provider, and draws parking areas and a boundary on it as polygons. onCreate wires the MapView
 * lifecycle and builds a Retrofit service. onMapReady then styles the map, starts AMap location,
 * builds the bike and parking cluster managers and registers this activity as the map's
 * LocationSource. Each successful AMap fix updates curLat/curLng and userLocation and is forwarded
 * to the map's listener; the first fix also centres the camera and broadcasts map_init_get_bike.
 * Subclasses feed stop areas through addAreaList and setMapStopArea, which fill parkingPolygons,
 * and toggle them with showPolygon; setBottomMapPadding and updateLocationUI use mMap without a
 * null check, so they need onMapReady to have run.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.BikeRenderer;
import com.zenraren.aperider.features.googlemap.MyItem;
import com.zenraren.aperider.features.googlemap.MyParkingRenderer;
import com.zenraren.aperider.features.googlemap.bean.BoundaryArea;
import com.zenraren.aperider.features.googlemap.bean.LatLngBean;
import com.zenraren.aperider.features.googlemap.bean.StopArea;
import com.zenraren.aperider.features.googlemap.bean.StopAreaBean;
import com.zenraren.aperider.features.googlemap.overlay.MyClusterMan;
import com.zenraren.aperider.features.googlemap.overlay.WalkRouteOverlay;
import com.zenraren.aperider.features.googlemap.service.MapService;
import com.zenraren.aperider.utils.Constants;
import com.zenraren.aperider.utils.converter.JsonConverterFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class BaseMapActivity extends BaseActivity
		implements OnMapReadyCallback, AMapLocationListener, ClusterManager.OnClusterItemClickListener<MyItem>, View.OnClickListener, GoogleMap.OnInfoWindowClickListener, LocationSource {
	/**
	 * Set only in onMapReady and null until then, which is why setCenter and drawLine check it.
	 */
	protected GoogleMap mMap = null;
	private static final String TAG = "BaseMapActivity";

	/**
	 * Retrofit service built by initNet during onCreate.
	 */
	protected MapService apiService;
	protected MyClusterMan<MyItem> mClusterManager;
	protected ClusterManager<StopAreaBean> parkingCluster;
	protected WalkRouteOverlay overlay;
	/**
	 * Stop-area polygons keyed by StopAreaBean id, filled by drawLine and toggled by showPolygon;
	 * the boundary polygon is not stored here.
	 */
	protected HashMap<String, Polygon> parkingPolygons = new HashMap<>();
	/**
	 * Last accepted coordinates: updated by fixes with accuracy of 10 or less, and by the first
	 * fix whatever its accuracy; setCenter moves the camera here.
	 */
	protected double curLat = 0;
	protected double curLng = 0;
	private BikeRenderer renderer;
	protected MyParkingRenderer parkingRenderer;
	private MapView mapView;
	/**
	 * 地图默认放大比例
	 */
	private static final int DEFAULT_ZOOM = 15;
	private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 6;
	/**
	 * Given by the map in activate and cleared in deactivate; onLocationChanged pushes each
	 * successful fix to it, so the my-location layer follows AMap fixes.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * 高德sdk相关
	 */
	//声明AMapLocationClient类对象
	protected AMapLocationClient mLocationClient;
	//声明AMapLocationClientOption对象
	protected AMapLocationClientOption mLocationOption;
	/**
	 * 定位时间间隔
	 */
	public static final int POSITIONING_INTERVAL = 3000;

	/**
	 * Replaced in initLocation and then given the latitude and longitude of every successful fix,
	 * whatever its accuracy.
	 */
	protected Location userLocation;
	/**
	 * Lets only the first successful fix centre the camera and send the map_init_get_bike
	 * broadcast.
	 */
	private boolean isFirstLocation = true;

	protected ImageView baseLeftImg;
	protected TextView baseTitleText;
	protected ImageView baseLogo;
	@Override
	protected int getContentViewId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The MapView must get onCreate before getMapAsync, and each lifecycle method below
		// forwards to it as the Google MapView requires.
		mapView = findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		baseLeftImg = findViewById(R.id.title_left_image);
		baseTitleText = findViewById(R.id.title_center_text);
		baseLogo = findViewById(R.id.title_center_image);
		baseLeftImg.setImageResource(R.drawable.menu_image);
		baseTitleText.setVisibility(View.GONE);
		baseLogo.setVisibility(View.VISIBLE);
		initNet();
		// 清空上次保存的经纬度位置
		saveUpdateLatLng(curLat, curLng, true);
	}

	private void initNet() {
		// Builds the Retrofit service on the OkHttp client from RetrofitHttp with the JSON
		// converter; the base URL goes through BuildConfig.server.
		OkHttpClient okClient = RetrofitHttp.buildClient(this);
		Retrofit retrofit = new Retrofit.Builder().baseUrl(BuildConfig.server("https://maps.googleapis.com/maps/api/directions/")).client(okClient)
				.addConverterFactory(JsonConverterFactory.create()).build();
		apiService = retrofit.create(MapService.class);
	}


	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mLocationClient is null here if deactivate already destroyed it, hence the check.
		mapView.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
		}
	}


	@Override
	public void onMapReady(final GoogleMap googleMap) {
		mMap = googleMap;
		MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getApplicationContext(),R.raw.map_style);
		mMap.setMapStyle(style);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		// Location starts before the map is registered as LocationSource, so a client exists when
		// activate is called; fixes arriving before a listener exists still update curLat/curLng.
		initLocation();
		Log.i(TAG, "onMapReady: map ready");
		overlay = new WalkRouteOverlay(googleMap);
		mClusterManager = new MyClusterMan<>(this, googleMap);
		mClusterManager.setOnClusterItemClickListener(this);
		renderer = new BikeRenderer(this, googleMap, mClusterManager);
		renderer.setBikeType(Constants.BIKE_TYPE.DEFAULT);
		mClusterManager.setRenderer(renderer);

		// A GoogleMap keeps one camera-idle and one marker-click listener, so these calls route
		// re-clustering and marker clicks to the bike cluster manager.
		googleMap.setOnCameraIdleListener(mClusterManager);
		googleMap.setOnMarkerClickListener(mClusterManager);

		parkingCluster = new ClusterManager<>(this, googleMap);
		parkingRenderer = new MyParkingRenderer(this, googleMap, parkingCluster);
		parkingCluster.setRenderer(parkingRenderer);
		// Clicking a parking item opens its marker's info window; returning false lets the default
		// marker handling continue.
		parkingCluster.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StopAreaBean>() {
			@Override
			public boolean onClusterItemClick(StopAreaBean stopAreaBean) {
				Marker marker = parkingRenderer.getMarker(stopAreaBean);
				if (marker != null) {
					marker.showInfoWindow();
				}
				return false;
			}
		});

		// Starts the camera on the MainActivity coordinate constants at DEFAULT_ZOOM until the
		// first AMap fix recentres it.
		LatLng location = new LatLng(Double.parseDouble(MainActivity.BUCHAREST_LATITUDE), Double.parseDouble(MainActivity.BUCHAREST_LONGITUDE));
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
		mMap.setOnInfoWindowClickListener(this);
		// From here the my-location layer receives positions through activate and
		// onLocationChanged in this class.
		mMap.setLocationSource(this);

		// Runs last because updateLocationUI uses mMap, which is assigned at the top of this
		// method.
		getLocationPermission();
	}

	private void moveGoogleWatermark() {
		// The cast requires the watermark's parent to be a RelativeLayout; the view is found by
		// its tag.
		View googleWaterMark = mapView.findViewWithTag("GoogleWatermark");
		// obtain the layout params
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) googleWaterMark.getLayoutParams();
		// detach from bottom
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		// align to top
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// apply the layout params
		googleWaterMark.setLayoutParams(rlp);
	}

	protected void setBottomMapPadding(int padding) {
		// Left padding is the defaultMargin dimension and bottom the given pixels; top and right
		// are zero.
		mMap.setPadding(getResources().getDimensionPixelOffset(R.dimen.defaultMargin), 0, 0, padding);
	}

	protected void showPolygon(Polygon polygon) {
		// With a polygon, only the stored polygon with the same id is shown and every other one
		// hidden; with null, all are hidden. A polygon not in parkingPolygons leaves all hidden.
		for (Polygon polygon1 : parkingPolygons.values()) {
			Log.d(TAG, "showPolygon: ");
			if (polygon != null) {
				polygon1.setVisible(polygon.getId().equals(polygon1.getId()));
			} else {
				if (polygon1.isVisible()) {
					polygon1.setVisible(false);
				}
			}
		}
	}

	private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
		if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
				android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			//更新地图定位界面
			updateLocationUI();
		} else {
			//申请ACCESS_FINE_LOCATION权限
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Only the request from getLocationPermission is handled; a denial or an empty result
		// leaves the my-location layer off.
		if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
			//更新地图定位界面
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//更新定位界面
				updateLocationUI();
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	private void updateLocationUI() {
		// Either fine or coarse permission is enough. Enabling the layer makes the map call
		// activate on this LocationSource, and the built-in button is hidden.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//开启地图定位图层, 隐藏自带的定位按钮
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
		}
	}

	private void initLocation() {
		// GPS_PROVIDER only labels this Location; its coordinates come from onLocationChanged. The
		// client then delivers fixes about every POSITIONING_INTERVAL milliseconds.
		userLocation = new Location(LocationManager.GPS_PROVIDER);
		//初始化定位
		mLocationClient = new AMapLocationClient(this);
		//初始化定位参数
		mLocationOption = new AMapLocationClientOption();
		//设置定位监听
		mLocationClient.setLocationListener(this);
		//设置定位模式为高精度模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置定位间隔,单位毫秒
		mLocationOption.setInterval(POSITIONING_INTERVAL);
		//设置是否获取地址描述（附带的地址信息）
		mLocationOption.setNeedAddress(true);
		//设置定位参数
		mLocationClient.setLocationOption(mLocationOption);
		//启动定位
		mLocationClient.startLocation();
	}

	protected void setCenter() {
		if (mMap != null) {
			// Before any fix curLat and curLng are 0, so the camera would go to 0,0.
			LatLng location = new LatLng(curLat, curLng);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, DEFAULT_ZOOM));
		}
	}

	protected void saveUpdateLatLng(double hr_lat, double hr_lng, boolean clearSave) {
		// shared comes from BaseActivity. With clearSave both keys become empty strings; otherwise
		// the numbers are stored as text, e.g. 44.4268 as "44.4268". apply writes asynchronously.
		SharedPreferences.Editor edit = shared.edit();
		if (clearSave) {
			edit.putString("update_lat", "");
			edit.putString("update_lng", "");
		} else {
			edit.putString("update_lat", "" + hr_lat);
			edit.putString("update_lng", "" + hr_lng);
		}
		edit.apply();
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
			if (aMapLocation.getErrorCode() == 0) {
				//定位成功回调信息，设置相关消息
				// 精度值不大于十的时候才更新经纬度
				float accuracy = aMapLocation.getAccuracy();
				// Trace: a first fix with accuracy 30 is not saved, but the first-fix branch below
				// still sets curLat/curLng and centres; a later fix with accuracy 8 updates and
				// saves them; a later one with 25 leaves them unchanged.
				if (accuracy <= 10) {
					curLat = aMapLocation.getLatitude();
					curLng = aMapLocation.getLongitude();
					saveUpdateLatLng(curLat, curLng, false);
				}
				Log.i(TAG, "onLocationChanged: 定位精确度=" + accuracy);

				// The flag is cleared before the broadcast, so it fires once per activity
				// instance.
				if (isFirstLocation) {
					isFirstLocation = false;
					curLat = aMapLocation.getLatitude();
					curLng = aMapLocation.getLongitude();
					Log.i(TAG, "onLocationChanged: 移动到中心位置");
					setCenter();
					// 获取当前位置车辆
					Intent intent = new Intent();
					intent.setAction("map_init_get_bike");
					sendBroadcast(intent);
				}
				Log.i(TAG, "onLocationChanged: lat=" + curLat);
				Log.i(TAG, "onLocationChanged: lng=" + curLng);
				// A separate Location carrying accuracy goes to the map listener, while
				// userLocation only gets coordinates.
				Location location = new Location("LocationProvider");
				//设置经纬度以及精度
				location.setLatitude(aMapLocation.getLatitude());
				location.setLongitude(aMapLocation.getLongitude());
				location.setAccuracy(aMapLocation.getAccuracy());
				userLocation.setLatitude(aMapLocation.getLatitude());
				userLocation.setLongitude(aMapLocation.getLongitude());

				if (mListener != null) {
					mListener.onLocationChanged(location);
				}
			} else {
				// A failed fix (non-zero error code) only logs and changes no state; a null
				// location is ignored.
				Log.e("AmapError", "location Error, ErrCode:"
						+ aMapLocation.getErrorCode() + ", errInfo:"
						+ aMapLocation.getErrorInfo());
			}
		}
	}

	protected List<StopAreaBean> redList = new ArrayList<>();

	/**
	 * Stop-area groups; addAreaList only merges into the first entry.
	 */
	protected List<StopArea> areaList = new ArrayList<>();

	// 添加停车区列表, 已有列表时标记红色停车区
	protected void addAreaList(List<StopAreaBean> stopAreaBeans, boolean isRed) {
		// Example: a call with [A, B] and isRed false adds one group; a later call with isRed true
		// and a bean whose detail equals B's marks B red and adds no group. With an empty areaList
		// even a red call adds a new group with redBike set.
		if (areaList.size() > 0 && isRed) {
			List<StopAreaBean> list = areaList.get(0).getList();
			for (int i = 0; i < list.size(); i++) {
				String detail = list.get(i).getDetail();
				for (int k = 0; k < stopAreaBeans.size(); k++) {
					if (detail.equals(stopAreaBeans.get(k).getDetail())) {
						list.get(i).setRed(true);
					}
				}
			}
		} else {
			StopArea stopArea = new StopArea();
			stopArea.setList(stopAreaBeans);
			stopArea.setRedBike(isRed);
			areaList.add(stopArea);
		}
	}
	/**
	 * Draws only the first group: a red bean uses style 2 whatever its type; otherwise types "1",
	 * "2" and "3" use styles 1, 4 and 5, and any other type is skipped. The boundary is drawn only
	 * when stopAreas is non-empty, and each call adds new polygons.
	 */
	protected void setMapStopArea(List<StopArea> stopAreas, BoundaryArea boundaryArea) {
		if (stopAreas.size() > 0) {
			List<StopAreaBean> list = stopAreas.get(0).getList();
			for (int i = 0; i < list.size(); i++) {
				StopAreaBean stopAreaBean = list.get(i);
				List<LatLngBean> beans = stopAreaBean.getLatLngs();
				String type = stopAreaBean.getType();
				if (stopAreaBean.isRed()) {
					drawLine(beans, 2, stopAreaBean);
				} else if (type.equals("1")) {
					drawLine(beans, 1, stopAreaBean);
				} else if (type.equals("2")) {
					drawLine(beans, 4, stopAreaBean);
				} else if (type.equals("3")) {
					drawLine(beans, 5, stopAreaBean);
				}
			}
			setBoundaryArea(boundaryArea);
		}
	}

	/**
	 * Coordinates are parsed from strings. Styles 1 and 5 share the frame and stop colours, 2 and
	 * 4 share the red colours, and 3 is an unfilled outline of width 5; the rest use width 3. With
	 * a bean the polygon starts hidden and is stored by the bean's id, a repeated id replacing the
	 * entry; without one (the boundary) it stays visible and untracked.
	 */
	private synchronized void drawLine(List<LatLngBean> points, int type, StopAreaBean stopAreaBean) {
		LatLngBean latLngBean;
		PolygonOptions polygonOptions = new PolygonOptions();
		for (int i = 0; i < points.size(); i++) {
			latLngBean = points.get(i);
			polygonOptions.add(new LatLng(Double.parseDouble(latLngBean.getLatitude()), Double.parseDouble(latLngBean.getLongitude())));
		}
		polygonOptions.strokeWidth(3);
		if (type == 1) {
			polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.area_frame_color));
			polygonOptions.fillColor(ContextCompat.getColor(this, R.color.stop_area_color));
		} else if (type == 2) {
			polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.red));
			polygonOptions.fillColor(ContextCompat.getColor(this, R.color.red_stop_area_color));
		} else if (type == 3) {
			polygonOptions.strokeWidth(5);
			polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.area_frame_color));
		} else if (type == 4) {
			polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.red));
			polygonOptions.fillColor(ContextCompat.getColor(this, R.color.red_stop_area_color));
		} else if (type == 5) {
			polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.area_frame_color));
			polygonOptions.fillColor(ContextCompat.getColor(this, R.color.stop_area_color));
		}
		if (mMap != null) {
			Polygon polygon = mMap.addPolygon(polygonOptions);
			if (stopAreaBean != null) {
				parkingPolygons.put(stopAreaBean.getId(), polygon);
				polygon.setVisible(false);
			}
		}
	}

	@Override
	public boolean onClusterItemClick(MyItem item) {
		return false;
	}

	protected void setBoundaryArea(BoundaryArea boundaryArea) {
		if (boundaryArea == null) {
			return;
		}
		String area_detail = boundaryArea.getArea_detail();
		// area_detail is an encoded polyline; decoded points become string beans so drawLine can
		// reuse its parsing, then are drawn with style 3.
		if (!TextUtils.isEmpty(area_detail)) {
			List<LatLng> points = PolyUtil.decode(area_detail);
			List<LatLngBean> areaPoints = new ArrayList<>();
			for (int i = 0; i < points.size(); i++) {
				LatLngBean latLngBean = new LatLngBean();
				latLngBean.setLatitude("" + points.get(i).latitude);
				latLngBean.setLongitude("" + points.get(i).longitude);
				areaPoints.add(latLngBean);
			}
			drawLine(areaPoints, 3, null);
		}
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		// Called by the map when the my-location layer turns on; recreates the AMap client if
		// deactivate destroyed it.
		mListener = onLocationChangedListener;
		if (mLocationClient == null) {
			initLocation();
		}
	}

	@Override
	public void deactivate() {
		// Stopping, destroying and nulling the client lets activate recreate it and onDestroy skip
		// it.
		mListener = null;
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		mLocationClient = null;
	}
}
