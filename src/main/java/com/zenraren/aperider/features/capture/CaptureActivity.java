/*
 * Reads QR codes from the camera preview and passes the decoded text on as a bike number. The
 * camera is opened in onResume, and the preview surface arrives through surfaceCreated. Preview
 * needs both, so whichever of the two comes second calls startPreview. Each frame goes to
 * onPreviewFrame, where the first successful decode sets decoded and calls scanSuccess; that
 * either broadcasts the number or opens UnLockActivity, then finishes. onPause stops and releases
 * the camera and resets the torch state.
 */
package com.zenraren.aperider.features.capture;

import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.InputActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;
import com.zenraren.aperider.utils.CommonUtils;

/**
 * 扫码界面：相机预览帧用 zxing 解码二维码，内容即单车编号。
 * 从地图进入 → 开锁界面；从用户指南进入 → 广播编号（同 InputActivity）。也可改为手动输入编号，可开闪光灯。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    /**
     * Null before onResume, after onPause, and whenever Camera.open failed. surfaceCreated and
     * lightClick check it, and onResume returns early, so startPreview is never reached while it
     * is null.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the preview only
     * while it is non-null.
     */
    private SurfaceHolder surfaceHolder;
    private ImageView imgLight;
    private boolean isLight = false;
    /**
     * Blocks further decoding once a code is read, because frames keep arriving until the activity
     * finishes. Cleared in onResume so a returning user can scan again.
     */
    private boolean decoded = false;
    /**
     * One reader is reused for every frame and reset after each attempt in onPreviewFrame.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(R.string.title_activity_capture);
        imgLight = findViewById(R.id.img_light);
        imgLight.setOnClickListener(this);
        findViewById(R.id.btn_input).setOnClickListener(this);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        decoded = false;
        try {
            // Camera.open throws RuntimeException when the camera cannot be opened, including when
            // permission is denied. The handler shows a hint and leaves camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "onResume: camera", e);
            CommonUtils.hintDialog(this, getString(R.string.please_access_permission));
            return;
        }
        // Rotates only the on-screen preview; the frame bytes given to onPreviewFrame keep the
        // sensor orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // The flag and icon go back to off, so the next tap on the light icon turns the torch on
        // for the newly opened camera.
        isLight = false;
        imgLight.setImageResource(R.drawable.capture_light_off);
        super.onPause();
    }

    private void startPreview() {
        try {
            // A failure to attach the surface is only logged; startPreview is still called.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
            Log.e(TAG, "startPreview", e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /**
     * 预览帧（NV21）：取亮度平面解码二维码
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Skips null buffers and every frame after a successful decode.
        if (decoded || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The first width*height bytes of an NV21 frame are the luminance plane, so the whole
            // preview area is handed to zxing with no crop and no mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            String number = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Set before scanSuccess so that frames arriving before finish takes effect are
            // ignored.
            decoded = true;
            scanSuccess(number);
        } catch (ReaderException e) {
            // 本帧没有二维码，等下一帧
        } finally {
            // Reset after every attempt, successful or not, so no state from one frame carries
            // into the next.
            reader.reset();
        }
    }

    private void scanSuccess(String number) {
        Intent intent = getIntent();
        String action = null;
        // Extras are checked in this order, and the first true one picks the broadcast action; for
        // example, isUserGuideTwo alone gives scan_two_success. With none of them set,
        // UnLockActivity is opened instead.
        if (intent.getBooleanExtra("isUserGuide", false)) {
            action = "scan_success";
        } else if (intent.getBooleanExtra("isUserGuideTwo", false)) {
            action = "scan_two_success";
        } else if (intent.getBooleanExtra("isUserGuideThree", false)) {
            action = "scan_three_success";
        } else if (intent.getBooleanExtra("isUserGuideFour", false)) {
            action = "scan_four_success";
        }
        if (action != null) {
            Intent in = new Intent(action);
            in.putExtra("number", number);
            sendBroadcast(in);
        } else {
            Intent in = new Intent(this, UnLockActivity.class);
            in.putExtra("number", number);
            // The location and area values from the launching intent are passed through unchanged.
            in.putExtra("curLat", intent.getStringExtra("curLat"));
            in.putExtra("curLng", intent.getStringExtra("curLng"));
            in.putExtra("outArea", intent.getStringExtra("outArea"));
            startActivity(in);
        }
        // Finishes in both branches, so the capture screen is not left on the back stack.
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_input) {
            // 手动输入编号，带上同样的参数
            Intent in = new Intent(this, InputActivity.class);
            // Copies every extra of this intent, so InputActivity receives the same guide flags
            // and location.
            in.putExtras(getIntent());
            startActivity(in);
            finish();
        } else if (v.getId() == R.id.img_light) {
            lightClick();
        }
    }

    private void lightClick() {
        // Nothing to toggle when the camera failed to open or has been released.
        if (camera == null) {
            return;
        }
        isLight = !isLight;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(isLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        imgLight.setImageResource(isLight ? R.drawable.capture_light : R.drawable.capture_light_off);
    }
}
