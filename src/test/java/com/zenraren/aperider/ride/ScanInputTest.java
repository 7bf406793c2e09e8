/*
 * Tests the scanner and the typed-number screen. A scanner is opened either with the map's
 * location extras or with the guide flag. Camera frames are pushed into the activity's camera
 * through its Robolectric shadow. A decoded code either starts the unlock screen carrying the
 * map's extras or, from the guide, is broadcast. The typed path checks that confirm works only
 * with a full number.
 */
package com.zenraren.aperider.ride;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jungly.gridpasswordview.GridPasswordView;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.capture.CaptureActivity;
import com.zenraren.aperider.features.googlemap.activity.InputActivity;
import com.zenraren.aperider.features.googlemap.activity.UnLockActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the scanner decodes a camera frame, or the rider types the number. */
public class ScanInputTest extends RideCase {

    private CaptureActivity scanner(boolean fromMap) {
        Intent start = new Intent(app, CaptureActivity.class);
        // From the map the location and outArea strings go along; otherwise isUserGuideTwo sends
        // the result out as a broadcast instead.
        start = fromMap ? start.putExtra("curLat", "44.4268").putExtra("curLng", "26.1036").putExtra("outArea", "0")
                : start.putExtra("isUserGuideTwo", true);
        return open(start, CaptureActivity.class);
    }

    /** The camera (its host stand-in) delivers a 640x480 NV21 preview frame showing a QR code of text. */
    private static void frame(CaptureActivity capture, String text) throws Exception {
        int w = 640, h = 480;
        // NV21 holds w*h luma bytes then half as many chroma bytes: 640*480*3/2 = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Filling with 255 makes a blank light frame; the code's dark modules are then written
        // into the luma plane only.
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    // Offsets of 120 columns and 40 rows centre the 400x400 code: 120+400+120 =
                    // 640 and 40+400+40 = 480.
                    if (m.get(x, y)) nv21[(y + 40) * w + x + 120] = 0;
                }
            }
        }
        // Reads the activity's private camera field by reflection, so this depends on the field
        // keeping that name.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void scannedCodeOpensTheUnlockScreenWithTheMapsExtras() throws Exception {
        CaptureActivity capture = scanner(true);
        frame(capture, null); // 没有二维码的帧：继续扫
        // No start request after the blank frame.
        assertNull(shadowOf(capture).getNextStartedActivity());
        capture.findViewById(R.id.img_light).performClick();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The light button must switch the flash to torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        frame(capture, "10000000001");
        Intent next = started(capture, UnLockActivity.class);
        assertEquals("10000000001", next.getStringExtra("number"));
        assertEquals("44.4268", next.getStringExtra("curLat"));
        assertEquals("26.1036", next.getStringExtra("curLng"));
        assertEquals("0", next.getStringExtra("outArea"));
        // The scanner finishes itself after handing the number on.
        assertTrue(capture.isFinishing());
    }

    @Test
    public void guideScreensGetTheScannedNumberAsABroadcast() throws Exception {
        CaptureActivity capture = scanner(false);
        frame(capture, "10000000002");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the guide path's result.
        assertEquals("scan_two_success", sent.get(sent.size() - 1).getAction());
        assertEquals("10000000002", sent.get(sent.size() - 1).getStringExtra("number"));
        assertNull(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void typedNumberOpensTheUnlockScreenAtElevenDigits() {
        CaptureActivity capture = scanner(true);
        capture.findViewById(R.id.btn_input).performClick();
        InputActivity input = follow(capture, InputActivity.class);
        EditText digits = (EditText) ((GridPasswordView) input.findViewById(R.id.pswView)).getChildAt(0);
        digits.setText("1000000000");
        // Ten digits leave confirm disabled; the eleventh enables it.
        assertFalse(input.findViewById(R.id.btn_confirm).isEnabled());
        digits.append("1");
        input.findViewById(R.id.btn_confirm).performClick();

        Intent next = started(input, UnLockActivity.class);
        assertEquals("10000000001", next.getStringExtra("number"));
        assertEquals("44.4268", next.getStringExtra("curLat"));
        assertEquals("0", next.getStringExtra("outArea"));
        // inputNumber "1" marks a number typed rather than scanned.
        assertEquals("1", next.getStringExtra("inputNumber"));
    }
}
