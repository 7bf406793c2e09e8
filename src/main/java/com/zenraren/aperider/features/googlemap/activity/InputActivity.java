/*
 * Lets the user type an 11-character number by hand and passes it on, with a torch toggle.
 * initView reads the coordinates, outArea and four guide flags from the starting intent, and the
 * confirm button is enabled only while the entry has 11 characters. On confirm, the first guide
 * flag that is set picks a broadcast action carrying the number and the screen closes; with none
 * set it opens UnLockActivity with the number and the passed-in values. The torch goes through
 * CameraManager on Android M and later and through the legacy Camera before that, switches on by
 * itself early and late in the day, and is forced off in onPause.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jungly.gridpasswordview.GridPasswordView;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.utils.CommonUtils;

public class InputActivity extends BaseActivity implements GridPasswordView.OnPasswordChangedListener {

	private GridPasswordView gpwNumber;
	private Button btnSubmit;
	private ImageView imgLight;
	/**
	 * Guide flags from the intent; onClick checks them in this order and the first true one
	 * decides the broadcast action.
	 */
	private boolean isUserGuide = false;
	private boolean isUserGuideTwo = false;
	private boolean isUserGuideThree = false;
	private boolean isUserGuideFour = false;
	/**
	 * Torch state: lightClick flips it, openLight applies it, and onPause resets it to false.
	 */
	private boolean isLight = false;
	/**
	 * Set in init only on Android M and later, the same versions where openLight and onPause use
	 * it.
	 */
	private CameraManager cameraManager;
	private Camera.Parameters parameters;
	private Camera camera = null;
	// 当前位置的经纬度
	private String curLat = null;
	private String curLng = null;
	/**
	 * Passed unchanged to UnLockActivity.
	 */
	private String outArea = null;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_input;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		}
	}

	@Override
	protected void initView() {
		baseTitleText.setText(R.string.title_activity_un_lock);

		curLat = getIntent().getStringExtra("curLat");
		curLng = getIntent().getStringExtra("curLng");
		isUserGuide = getIntent().getBooleanExtra("isUserGuide", false);
		isUserGuideTwo = getIntent().getBooleanExtra("isUserGuideTwo", false);
		isUserGuideThree = getIntent().getBooleanExtra("isUserGuideThree", false);
		isUserGuideFour = getIntent().getBooleanExtra("isUserGuideFour", false);
		outArea = getIntent().getStringExtra("outArea");

		gpwNumber = findViewById(R.id.pswView);
		gpwNumber.setPasswordVisibility(true);
		gpwNumber.setOnPasswordChangedListener(this);
		btnSubmit = findViewById(R.id.btn_confirm);
		imgLight = findViewById(R.id.img_light);
		btnSubmit.setOnClickListener(this);
		imgLight.setOnClickListener(this);
		btnSubmit.setEnabled(false);

		int hour = CommonUtils.getCurrentHour();
		// The torch turns on when the hour is above 18 or below 8: hours 19 and 7 do, hours 18 and
		// 8 do not.
		if (hour > 18 || hour < 8) {
			lightClick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because onPause sets isLight to false, the icon shows off after the screen returns.
		if (isLight) {
			imgLight.setImageResource(R.drawable.capture_light);
		} else {
			imgLight.setImageResource(R.drawable.capture_light_off);
		}
	}

	@Override
	protected void onPause() {
		// State is reset before the torch on camera "0" is switched off and any legacy Camera
		// released, so the flash is not left on while paused.
		isLight = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				cameraManager.setTorchMode("0", isLight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onPause();
	}


	@Override
	public void onInputFinish(String psw) {

	}

	@Override
	public void onTextChanged(String number) {
		// Enables confirm at exactly 11 characters; 10 or 12 leave it disabled.
		if (number.length() == 11) {
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_confirm:
				String number = gpwNumber.getPassWord();
				// Only one branch runs: with isUserGuide and isUserGuideThree both true, only
				// scan_success is sent.
				if (isUserGuide) {
					Intent intent = new Intent();
					intent.setAction("scan_success");
					intent.putExtra("number", number);
					sendBroadcast(intent);
					finish();
				} else if (isUserGuideTwo) {
					Intent intent = new Intent();
					intent.putExtra("number", number);
					intent.setAction("scan_two_success");
					sendBroadcast(intent);
					finish();
				} else if (isUserGuideThree) {
					Intent intent = new Intent();
					intent.putExtra("number", number);
					intent.setAction("scan_three_success");
					sendBroadcast(intent);
					finish();
				} else if (isUserGuideFour) {
					Intent intent = new Intent();
					intent.putExtra("number", number);
					intent.setAction("scan_four_success");
					sendBroadcast(intent);
					finish();
				} else {
					// Without a guide flag, the number, coordinates, outArea and an inputNumber of
					// "1" go to UnLockActivity.
					Intent intent = new Intent(InputActivity.this, UnLockActivity.class);
					intent.putExtra("number", number);
					intent.putExtra("curLat", curLat);
					intent.putExtra("curLng", curLng);
					intent.putExtra("outArea", outArea);
					intent.putExtra("inputNumber", "1");
					startActivity(intent);
					finish();
				}
				break;
			case R.id.img_light:
				lightClick();
				break;
			default:
				break;
		}
	}

	private void lightClick() {
		// Flips the state and icon first, then openLight applies the new state.
		if (isLight) {
			imgLight.setImageResource(R.drawable.capture_light_off);
			isLight = false;
		} else {
			imgLight.setImageResource(R.drawable.capture_light);
			isLight = true;
		}
		openLight();
	}

	/**
	 * 按当前状态开启或关闭闪光灯
	 */
	private void openLight() {
		// On M and later setTorchMode targets camera id "0"; any exception is printed and ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				cameraManager.setTorchMode("0", isLight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Before M, turning on opens the default Camera, sets torch flash mode and starts
				// preview; turning off needs an open camera, sets flash off, stops preview and
				// releases it.
				if (isLight) {
					camera = Camera.open();
					parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
					camera.startPreview();
				} else if (camera != null) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
					camera.stopPreview();
					camera.release();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
