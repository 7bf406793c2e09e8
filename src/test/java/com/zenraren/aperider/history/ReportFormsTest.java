/*
 * Exercises the four report forms and the My reports list against the server. Each test signs in
 * its own phone, fills a form, submits it and reads the stored report back from the server's
 * State. Several tests first click submit inside serverFails with a request name, then click again
 * and wait for the form to finish before reading State. The form checks and the report limit are
 * checked through dialogMessage, with the form left open.
 */
package com.zenraren.aperider.history;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.MyReportActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitFourActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitOneActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitThreeActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitTwoActivity;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportFormsTest extends HistoryTest {

    /**
     * Copies the matching reports while holding the state's lock, so the returned list can be read
     * after the lock is released. An unknown phone gives an empty list.
     */
    private List<State.Report> reportsOf(String phone) {
        List<State.Report> out = new ArrayList<>();
        synchronized (server.state()) {
            for (State.Report r : server.state().reports) {
                if (phone.equals(r.phone)) out.add(r);
            }
        }
        return out;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** J5 type 1: a typed number and a note (30016 type 1); the report then shows in My reports. */
    @Test
    public void typeOneIsFiledAndListed() {
        // Each test uses a phone of its own, so reportsOf sees only this test's reports and get(0)
        // is the one just filed.
        String phone = "40723000001";
        signIn(phone);
        UserGuideSubmitOneActivity a = Robolectric.buildActivity(UserGuideSubmitOneActivity.class).setup().get();
        type(a, R.id.bike_number_text, "10000000002");
        type(a, R.id.user_guide_one_edit, "Lock does not open");
        // The click inside serverFails comes first. The plain click after it must then file the
        // report and finish the form.
        serverFails("30016", () -> a.findViewById(R.id.user_guide_submit_one_bt).performClick());
        a.findViewById(R.id.user_guide_submit_one_bt).performClick();
        waitUntil(a::isFinishing);
        // The type is stored as the string 1, and the number and content hold exactly what was
        // typed.
        State.Report r = reportsOf(phone).get(0);
        assertEquals("1", r.type);
        assertEquals("10000000002", r.number);
        assertEquals("Lock does not open", r.content);

        MyReportActivity list = Robolectric.buildActivity(MyReportActivity.class).setup().get();
        PullToRefreshListView lv = list.findViewById(R.id.report_detail_list);
        // Waits for exactly one data row. On the adapter, position 1 is then the first data row,
        // after the single header row.
        waitUntil(() -> rows(lv) == 1);
        View row = lv.getRefreshableView().getAdapter().getView(1, null, lv);
        // Only the end of the row's type text is checked, so any prefix before the form's title is
        // allowed.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.report_type_text)).getText().toString()
                .endsWith(list.getString(R.string.submit_one_title)));
    }

    /** Form checks: no number → its dialog; type 2 with no fault ticked → please_check; nothing is sent. */
    @Test
    public void formChecksStopEmptyReports() {
        String phone = "40723000002";
        signIn(phone);
        UserGuideSubmitOneActivity one = Robolectric.buildActivity(UserGuideSubmitOneActivity.class).setup().get();
        // With no number typed, submitting shows the scan-description dialog instead of filing a
        // report.
        one.findViewById(R.id.user_guide_submit_one_bt).performClick();
        assertEquals(one.getString(R.string.submit_one_scan_description_text), dialogMessage());

        UserGuideSubmitTwoActivity two = Robolectric.buildActivity(UserGuideSubmitTwoActivity.class).setup().get();
        // Type 2 with a number but no fault ticked stops at please_check. Neither form finishes,
        // and the server holds no report for this phone.
        type(two, R.id.bike_number_text, "10000000002");
        two.findViewById(R.id.user_guide_submit_two_bt).performClick();
        assertEquals(two.getString(R.string.please_check), dialogMessage());
        assertTrue(reportsOf(phone).isEmpty());
        assertTrue(!one.isFinishing() && !two.isFinishing());
    }

    /** J5 type 2: scanned number, ticked faults and an album photo: upload, then 30012 with the image. */
    @Test
    public void faultReportUploadsThePhoto() throws Exception {
        String phone = "40723000003";
        signIn(phone);
        // The storage and camera permissions are granted before the form is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        UserGuideSubmitTwoActivity a = Robolectric.buildActivity(UserGuideSubmitTwoActivity.class).setup().get();

        // The scan result arrives as a scan_two_success broadcast carrying the number, and the
        // test waits until the field shows it.
        a.sendBroadcast(new Intent("scan_two_success").putExtra("number", "10000000005"));
        waitUntil(() -> "10000000005".equals(text(a, R.id.bike_number_text)));
        ((CheckBox) a.findViewById(R.id.checkbox_two)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.checkbox_five)).setChecked(true);

        // A 40x30 PNG is written to the cache directory. Its file Uri is later returned as the
        // result of the activity that the add-image chooser starts.
        File photo = new File(a.getCacheDir(), "fault.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.add_image).performClick();
        // Picks item 1 of the latest alert dialog. The file Uri is then fed back with RESULT_OK to
        // the intent that the form started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Two failing rounds, first on the upload and then on 30012, come before the final click,
        // so submit is clicked three times in all.
        serverFails("app/upload", () -> a.findViewById(R.id.user_guide_submit_two_bt).performClick());
        serverFails("30012", () -> a.findViewById(R.id.user_guide_submit_two_bt).performClick());
        a.findViewById(R.id.user_guide_submit_two_bt).performClick();
        waitUntil(a::isFinishing);
        State.Report r = reportsOf(phone).get(0);
        assertEquals("2", r.type);
        assertEquals("10000000005", r.number);
        // Ticking checkbox_two and checkbox_five is stored as errorType 2,5, and exactly one image
        // is attached.
        assertEquals("2,5", r.errorType);
        assertEquals(1, r.images.size());
    }

    /** J5 type 3: from the map's ghost-bike button the number comes filled in. */
    @Test
    public void ghostBikeReportIsTypeThree() {
        String phone = "40723000004";
        signIn(phone);
        // The ghost-bike extras put the number into the intent, so the form shows it without a
        // scan and can be submitted at once.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserGuideSubmitThreeActivity.class)
                .putExtra("GHOST_BIKE_KEY", true).putExtra("number", "10000000009");
        UserGuideSubmitThreeActivity a = Robolectric.buildActivity(UserGuideSubmitThreeActivity.class, i).setup().get();
        assertEquals("10000000009", text(a, R.id.bike_number_text));
        a.findViewById(R.id.user_guide_submit_three_bt).performClick();
        waitUntil(a::isFinishing);
        State.Report r = reportsOf(phone).get(0);
        assertEquals("3", r.type);
        assertEquals("10000000009", r.number);
    }

    /** J5 type 4 without a photo; the scanner's broadcast fills the number. */
    @Test
    public void typeFourWithoutPhoto() {
        String phone = "40723000005";
        signIn(phone);
        UserGuideSubmitFourActivity a = Robolectric.buildActivity(UserGuideSubmitFourActivity.class).setup().get();
        // Same broadcast pattern as type 2, but with scan_four_success. No image is picked, so the
        // stored report's image list is empty.
        a.sendBroadcast(new Intent("scan_four_success").putExtra("number", "10000000006"));
        waitUntil(() -> "10000000006".equals(text(a, R.id.bike_number_text)));
        serverFails("30016", () -> a.findViewById(R.id.user_guide_submit_four_bt).performClick());
        a.findViewById(R.id.user_guide_submit_four_bt).performClick();
        waitUntil(a::isFinishing);
        State.Report r = reportsOf(phone).get(0);
        assertEquals("4", r.type);
        assertTrue(r.images.isEmpty());
    }

    /** 203 (too many open reports) → audit_system, and the form stays open. */
    @Test
    public void reportLimitAnswersAuditSystem() {
        String phone = "40723000006";
        signIn(phone);
        // Adds reportLimit reports with status 0 for this phone directly in State, so the next
        // submission goes over the limit.
        for (int i = 0; i < server.state().reportLimit; i++) {
            report(server.state(), phone, "1", "0", "");
        }
        UserGuideSubmitOneActivity a = Robolectric.buildActivity(UserGuideSubmitOneActivity.class).setup().get();
        type(a, R.id.bike_number_text, "10000000002");
        a.findViewById(R.id.user_guide_submit_one_bt).performClick();
        // Waits for the audit_system dialog. No report is filed and the form must not finish.
        waitUntil(() -> a.getString(R.string.audit_system).equals(dialogMessage()));
        assertTrue(!a.isFinishing());
    }
}
