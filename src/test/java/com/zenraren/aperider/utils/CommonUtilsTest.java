/*
 * Unit tests of CommonUtils on a bare Activity under Robolectric. They cover server error codes
 * mapped to dialog messages and the invalid-token path that clears the token and opens login. They
 * also cover network error messages and dialogs on a finishing screen. The rest check the string,
 * number, date and image-size helpers. Dialog results are read from the latest alert dialog
 * Robolectric recorded.
 */
package com.zenraren.aperider.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * A fresh activity for each test, built in setUp.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void onFailure_showsTheMessageOfEachServerCode() {
        // Parallel arrays: codes[i] must show messages[i]; 999 is outside the table and gets the
        // unknown-error text with the code formatted in.
        int[] codes = {201, 202, 203, 204, 205, 30007, 30008, 30009, 40001};
        int[] messages = {R.string.code_201_params_error, R.string.code_202_no_data, R.string.code_203_in_review,
                R.string.code_204_invalid_code, R.string.code_205_sms_limit, R.string.code_30007_not_certified,
                R.string.code_30008_no_funds, R.string.code_30009_unpaid, R.string.code_40001_pay_failed};
        for (int i = 0; i < codes.length; i++) {
            CommonUtils.onFailure(activity, codes[i], "test");
            assertEquals(activity.getString(messages[i]), shownMessage());
        }
        CommonUtils.onFailure(activity, 999, "test");
        assertEquals(activity.getString(R.string.code_unknown_error, 999), shownMessage());
    }

    @Test
    public void onFailure_invalidToken_logsOutAndOpensLogin() {
        // commit writes at once, so the token is stored before the failure handler runs.
        activity.getSharedPreferences("save_name", Context.MODE_PRIVATE).edit().putString("token", "t1").commit();
        // Paired with CommonUtils.remove at the end of the test.
        CommonUtils.add(activity);
        CommonUtils.onFailure(activity, CommonUtils.CODE_TOKEN_INVALID, "test");
        assertEquals(activity.getString(R.string.login_expired), shownMessage());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work, so the logout and the login start happen before the asserts.
        shadowOf(activity.getMainLooper()).idle();

        assertNull(activity.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("token", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        CommonUtils.remove(activity);
    }

    @Test
    public void serviceError_tellsTimeoutFromOtherFailures() {
        // A socket timeout gets its own message; any other IOException gets the general one.
        CommonUtils.serviceError(activity, new SocketTimeoutException());
        assertEquals(activity.getString(R.string.service_timeout), shownMessage());
        CommonUtils.serviceError(activity, new IOException("refused"));
        assertEquals(activity.getString(R.string.service_error), shownMessage());
    }

    @Test
    public void hintDialog_isNotShownOnAFinishingActivity() {
        // Finished first, so the late hint must show no dialog.
        activity.finish();
        CommonUtils.hintDialog(activity, "late answer");
        assertNull(shownMessage());
    }

    @Test
    public void md5_isLowerCaseHexOfUtf8() {
        // Expected digests are 32 lowercase hex characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.md5(""));
        assertEquals("25d55ad283aa400af464c76d713c07ad", CommonUtils.md5("12345678"));
    }

    @Test
    public void isNumber_acceptsDigitsOnly() {
        // Only digits pass; empty text, a plus sign or a space fail.
        assertTrue(CommonUtils.isNumber("0123456789"));
        assertFalse(CommonUtils.isNumber(""));
        assertFalse(CommonUtils.isNumber("+40712"));
        assertFalse(CommonUtils.isNumber("12 34"));
    }

    @Test
    public void doubleRetain_roundsHalfUpToFixedDecimals() {
        // 0.15 must give "0.2", yet the double nearest 0.15 lies slightly below it, so rounding
        // half up on the exact binary value would give "0.1"; the helper must round the decimal
        // form.
        assertEquals("2.5", CommonUtils.DoubleRetainOne(2.45));
        assertEquals("3.0", CommonUtils.DoubleRetainOne(3));
        assertEquals("0.2", CommonUtils.DoubleRetainOne(0.15));
        assertEquals("10.00", CommonUtils.DoubleRetainTwo(10));
        assertEquals("1.24", CommonUtils.DoubleRetainTwo(1.235));
        // Negative values keep their sign and two decimals.
        assertEquals("-0.50", CommonUtils.DoubleRetainTwo(-0.5));
    }

    @Test
    public void dateToStamp_andAmOrPm_followTheServerDate() {
        Calendar morning = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the expected instant matches a
        // stamp parsed to whole seconds in the default time zone.
        morning.clear();
        morning.set(2026, Calendar.DECEMBER, 18, 9, 30, 5);
        String stamp = CommonUtils.dateToStamp("2026-12-18 09:30:05");
        assertEquals(String.valueOf(morning.getTimeInMillis()), stamp);
        // 09:30 gives 0 (AM), 12:00 gives 1 and midnight gives 0.
        assertEquals(0, CommonUtils.getAmOrPm(Long.parseLong(stamp)));

        assertEquals(1, CommonUtils.getAmOrPm(Long.parseLong(CommonUtils.dateToStamp("2026-12-18 12:00:00"))));
        assertEquals(0, CommonUtils.getAmOrPm(Long.parseLong(CommonUtils.dateToStamp("2026-12-18 00:00:00"))));
    }

    @Test
    public void calculateInSampleSize_keepsTheImageWithinTheLimit() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 800;
        // 1000x800 already fits 2000x2000, so 1.
        assertEquals(1, CommonUtils.calculateInSampleSize(options, 2000, 2000));
        options.outWidth = 4032;
        options.outHeight = 3024;
        // 4032/2 = 2016 is still over 2000 but 4032/4 = 1008 fits, so 4.
        assertEquals(4, CommonUtils.calculateInSampleSize(options, 2000, 2000));
    }
}
