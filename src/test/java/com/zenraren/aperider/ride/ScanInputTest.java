package com.zenraren.aperider.ride;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jungly.gridpasswordview.GridPasswordView;
import com.zenraren.aperider.R;
import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.googlemap.activity.InputActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the scanner decodes a camera frame, or the rider types the number. */
public class ScanInputTest extends ServerTest {

    /** A 640x480 NV21 preview frame (the camera's default size) showing a QR code of text. */
    static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        BitMatrix m = text == null ? new BitMatrix(w, h) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int qx = x - (w - m.getWidth()) / 2, qy = y - (h - m.getHeight()) / 2;
                boolean black = qx >= 0 && qy >= 0 && qx < m.getWidth() && qy < m.getHeight() && m.get(qx, qy);
                nv21[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }

    static Intent mapExtras(Intent in) {
        return in.putExtra("curLat", "44.4268").putExtra("curLng", "26.1036").putExtra("outArea", "0");
    }

    private static void show(CaptureActivity capture, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame(text));
    }

    @Test
    public void scannedCodeOpensTheUnlockScreenWithTheMapsExtras() throws Exception {
        Intent start = mapExtras(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        show(capture, null); // 没有二维码的帧：继续扫
        assertNull(shadowOf(capture).getNextStartedActivity());

        capture.findViewById(R.id.img_light).performClick();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        show(capture, "10000000001");
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(UnLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10000000001", next.getStringExtra("number"));
        assertEquals("44.4268", next.getStringExtra("curLat"));
        assertEquals("26.1036", next.getStringExtra("curLng"));
        assertEquals("0", next.getStringExtra("outArea"));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void guideScreensGetTheNumberAsABroadcast() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("isUserGuideTwo", true);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        show(capture, "10000000002");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("scan_two_success", last.getAction());
        assertEquals("10000000002", last.getStringExtra("number"));
        assertNull(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void typedNumberOpensTheUnlockScreenAtElevenDigits() {
        Intent start = mapExtras(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, start).setup().get();
        capture.findViewById(R.id.btn_input).performClick();
        Intent toInput = shadowOf(capture).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), toInput.getComponent().getClassName());

        Activity input = Robolectric.buildActivity(InputActivity.class, toInput).setup().get();
        EditText digits = (EditText) ((GridPasswordView) input.findViewById(R.id.pswView)).getChildAt(0);
        digits.setText("1000000000");
        assertFalse(input.findViewById(R.id.btn_confirm).isEnabled());
        digits.append("1");
        assertTrue(input.findViewById(R.id.btn_confirm).isEnabled());
        input.findViewById(R.id.btn_confirm).performClick();

        Intent next = shadowOf(input).getNextStartedActivity();
        assertEquals(UnLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10000000001", next.getStringExtra("number"));
        assertEquals("44.4268", next.getStringExtra("curLat"));
        assertEquals("0", next.getStringExtra("outArea"));
        assertEquals("1", next.getStringExtra("inputNumber"));
    }
}
