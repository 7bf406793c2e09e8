/*
 * Exercises AccountActivity and the screens it leads to against the server, setting each rider's
 * account fields directly on the server State. Later opens and requests read those fields, so a
 * test can move one account through several states. serverFails pairs an error code or request
 * path with the action that sends the request. Screens are inspected through text(),
 * nextStarted(), nextClass(), dialogMessage() and clickDialog().
 */
package com.zenraren.aperider.money;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.MembershipActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;
import com.zenraren.aperider.features.personal.activity.AccountActivity;
import com.zenraren.aperider.features.personal.activity.InviteFriendsActivity;
import com.zenraren.aperider.features.personal.activity.MyBalanceActivity;
import com.zenraren.aperider.features.personal.activity.MyDepositActivity;
import com.zenraren.aperider.features.personal.activity.MyRewardsActivity;
import com.zenraren.aperider.features.personal.activity.PersonalInformationActivity;
import com.zenraren.aperider.features.personal.activity.RechargeActivity;
import com.zenraren.aperider.features.personal.activity.SettingActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountActivityTest extends MoneyCase {

    @Test
    public void accountPageShowsTheRiderAndLeadsToEachScreen() {
        // A paid rider, given a nickname and a 12.5 balance, sees a plain account page with no
        // registration dialog.
        State.Account a = paidRider("40711000001");
        a.nickName = "Ana";
        a.balance = 12.5;
        AccountActivity act = open(AccountActivity.class);
        waitUntil(() -> "Ana".equals(text(act, R.id.account_user_name)));
        assertTrue(text(act, R.id.tvAccountBalance).contains("12.5"));
        assertEquals("0.0", text(act, R.id.info_distance_text));
        assertEquals(View.VISIBLE, act.findViewById(R.id.show_run_data).getVisibility());
        assertNull(dialogMessage());

        ListView rows = act.findViewById(R.id.lv_set);
        // Eight rows: the seven screens below in order, then logging out at index 7.
        assertEquals(8, rows.getAdapter().getCount());
        Class<?>[] targets = {PersonalInformationActivity.class, TripListActivity.class, MyRewardsActivity.class,
                InviteFriendsActivity.class, UserGuideActivity.class, SettingActivity.class, MyDepositActivity.class};
        for (int i = 0; i < targets.length; i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Intent next = nextStarted(act);
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            // Row 6 opens the deposit screen with status "3" for this paid rider.
            if (i == 6) {
                assertEquals("3", next.getStringExtra("status"));
            }
        }
        act.findViewById(R.id.rlAccountBalance).performClick();
        assertEquals(MyBalanceActivity.class.getName(), nextClass(act));

        // 退出登录
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        // Logging out asks first; confirming finishes the screen, broadcasts "log_out" and removes
        // the token from the "save_name" preferences.
        assertEquals(act.getString(R.string.confirm_exit_login), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "log_out".equals(i.getAction())));
        assertNull(act.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void unfinishedRegistrationLeadsToItsNextStep() {
        // 1 手机已注册 → 注册信息
        State.Account a = rider("40711000002");
        // A rider who has not finished registering gets the complete-your-information dialog, the
        // flow layout with the step-2 image, and no ride data.
        AccountActivity act = open(AccountActivity.class);
        waitUntil(() -> act.getString(R.string.complete_personal_information).equals(dialogMessage()));
        assertEquals(View.VISIBLE, act.findViewById(R.id.register_flow_layout).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.show_run_data).getVisibility());
        ImageView step = act.findViewById(R.id.register_flow_image);
        assertEquals(R.drawable.register_step_2, shadowOf(step.getDrawable()).getCreatedFromResId());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RegistrationInfoActivity.class.getName(), nextClass(act));
        assertTrue(act.isFinishing());

        // 6 分期购买 → 会员页继续付款（点流程图）
        a.authStatus = 6;
        // Status 6 with the deposit paid shows the flow layout. Tapping it continues payment on
        // MembershipActivity with "continue" set to "1".
        a.depositPaid = true;
        AccountActivity act2 = open(AccountActivity.class);
        waitUntil(() -> act2.findViewById(R.id.register_flow_layout).getVisibility() == View.VISIBLE);
        act2.findViewById(R.id.register_flow_layout).performClick();
        Intent next = nextStarted(act2);
        assertEquals(MembershipActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("continue"));

        // 5 已退押金：不能用车
        a.refundRequested = true;
        // With a refund requested, the account page only says the bike cannot be used.
        AccountActivity act3 = open(AccountActivity.class);
        waitUntil(() -> act3.getString(R.string.cannot_use_the_bicycle).equals(dialogMessage()));
    }

    @Test
    public void serverErrorsOfTheAccountScreensShowTheErrorDialog() {
        // Details are added so that, once the failures are checked, the information screen loads
        // with "Ana" and can be submitted.
        State.Account a = withDetails(paidRider("40711000004"));
        serverFails("20001", () -> open(AccountActivity.class));
        serverFails("20008", () -> open(PersonalInformationActivity.class));
        PersonalInformationActivity info = open(PersonalInformationActivity.class);
        waitUntil(() -> "Ana".equals(text(info, R.id.et_surname)));
        ((EditText) info.findViewById(R.id.et_password)).setText("secret123");
        // The password is filled in before submit so the tap reaches the request.
        serverFails("20005", () -> info.findViewById(R.id.btn_submit).performClick());
        serverFails("40007", () -> open(MyBalanceActivity.class));
        // The same intent is reused; putExtra replaces "status" for each open.
        Intent deposit = new Intent(RuntimeEnvironment.getApplication(), MyDepositActivity.class).putExtra("status", "6");
        serverFails("20019", () -> open(MyDepositActivity.class, deposit));
        // An unpaid status-2 rider sends the deposit screen down the request that fails with
        // 40007.
        a.authStatus = 2;
        a.depositPaid = false;
        serverFails("40007", () -> open(MyDepositActivity.class, deposit.putExtra("status", "2")));
        a.authStatus = 6;
        a.depositPaid = true;
        // The refund path needs status 6 with the deposit paid. The description text shows the
        // data has loaded before the refund is confirmed in the dialog.
        MyDepositActivity refund = open(MyDepositActivity.class, deposit.putExtra("status", "6"));
        waitUntil(() -> text(refund, R.id.deposit_text_description).length() > 0);
        refund.findViewById(R.id.btn_confirm_pay).performClick();
        serverFails("20011", () -> clickDialog(AlertDialog.BUTTON_POSITIVE));
        // Recharge is opened with type "3" and title "Member".
        serverFails("30007", () -> open(RechargeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RechargeActivity.class).putExtra("type", "3").putExtra("title", "Member")));
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndShownRound() throws Exception {
        State.Account a = paidRider("40711000003");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AccountActivity act = open(AccountActivity.class);
        waitUntil(() -> text(act, R.id.account_user_name).length() > 0);

        act.findViewById(R.id.icUserPlaceholder).performClick();
        // Item 1 of the avatar dialog picks from the photo list, which must start an ACTION_PICK
        // request.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 照片列表
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, AccountActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The cropped image goes to the private outputPhotoFile, read by reflection. The test
        // writes a 150×150 JPEG into it as the crop's output.
        Field out = AccountActivity.class.getDeclaredField("outputPhotoFile");
        out.setAccessible(true);
        File cropped = (File) out.get(act);
        try (FileOutputStream o = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The same crop result is delivered three times: the upload fails, then the profile update
        // with 20002 fails, then the third succeeds.
        serverFails("app/upload", () -> shadowOf(act).receiveResult(crop.intent, AccountActivity.RESULT_OK, new Intent()));
        serverFails("20002", () -> shadowOf(act).receiveResult(crop.intent, AccountActivity.RESULT_OK, new Intent()));
        shadowOf(act).receiveResult(crop.intent, AccountActivity.RESULT_OK, new Intent());

        // Success means the server's headUrl equals the image_url saved in preferences, and it
        // lies on the server's own address.
        waitUntil(() -> a.headUrl != null && a.headUrl.equals(
                act.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("image_url", null)));
        assertTrue(a.headUrl.startsWith(server.url()));
        assertEquals(View.VISIBLE, act.findViewById(R.id.account_image_head).getVisibility());
        assertTrue(!server.state().uploads.isEmpty());
    }
}
