/*
 * Tests the account list screens against the shared server State: each test signs a phone in,
 * seeds State, builds the Activity and idles the main looper until the PullToRefreshListView holds
 * the expected number of rows. Row views are then built straight from the list's adapter, which
 * includes the header, so data rows are read at positions 1 and up. The error test runs each
 * list's request through serverFails, which makes the next request of that type answer HTTP 500
 * and waits for the error dialog.
 */
package com.zenraren.aperider.history;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.MyReportActivity;
import com.zenraren.aperider.features.personal.activity.MyRewardsActivity;
import com.zenraren.aperider.features.personal.activity.ReportDetailActivity;
import com.zenraren.aperider.features.personal.activity.SettingActivity;
import com.zenraren.aperider.features.personal.activity.TransactionDetailActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase.Mode;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountListsTest extends HistoryTest {

    /** J3: transaction details (20016) in pages; the next page is appended; money out is "-", money in "+". */
    @Test
    public void transactionDetailsPage() throws Exception {
        String phone = "40722000001";
        String token = signIn(phone);
        State s = server.state();
        // Seeding is done while holding the State object's monitor, so the edits form one block
        // against any other code that locks the same object.
        synchronized (s) {
            for (int i = 0; i < 9; i++) {
                State.Txn t = new State.Txn();
                t.phone = phone;
                t.type = "1";
                t.typeStr = "Ride";
                t.amount = 2.5;
                // Nine entries of 2.50 one minute apart, oldest first: i = 0 is ten minutes ago, i
                // = 8 two minutes ago.
                t.date = System.currentTimeMillis() - (10 - i) * 60_000L;
                s.transactions.add(t);
            }
            // 余额付的一次骑行，再充值 12.50：都由服务器记账
            s.account(phone).balance = 5;
            State.Ride ride = new State.Ride();
            ride.phone = phone;
            ride.bike = s.bikes.get("10000000011");
            ride.start = System.currentTimeMillis();
            ride.points.add(new double[]{ride.bike.lat, ride.bike.lng});
            s.rides.put(phone, ride);
            State.Order o = new State.Order();
            o.ref = "T" + phone;
            o.phone = phone;
            o.kind = "balance";
            o.amount = 12.5;
            o.paid = true;
            s.orders.put(o.ref, o);
        }
        // Closing the lock ends the open ride seeded above; the server books its charge, which the
        // test later expects in row 2.
        assertTrue(server.closeLock("10000000011"));
        // Completes the paid order "T" + phone, so the server books the 12.50 top-up; with the
        // nine seeded entries that makes 11 transactions.
        httpGet(server.url() + "/app/pay?requestType=40006&token=" + token + "&tradeNo=T" + phone);
        TransactionDetailActivity a = Robolectric.buildActivity(TransactionDetailActivity.class).setup().get();
        PullToRefreshListView lv = a.findViewById(R.id.transaction_detail_list);
        // The first page holds 10 rows; pulling at the end fetches the second page, which brings
        // the eleventh.
        waitUntil(() -> rows(lv) == 10);
        pull(lv, false);
        waitUntil(() -> rows(lv) == 11);
        // With all 11 rows loaded, the list is expected to allow only pulling from the start.
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        // Rows are newest first: row 1 is the top-up, row 2 the ride charge.
        assertEquals("+ 12.50", money(lv, 1));
        assertEquals("- 1.00", money(lv, 2));
    }

    private static String money(PullToRefreshListView lv, int row) {
        // getAdapter returns the header-wrapped adapter, so row 0 here is the header and the
        // caller's indexes must start at 1.
        View v = lv.getRefreshableView().getAdapter().getView(row, null, lv);
        return ((TextView) v.findViewById(R.id.transaction_detail_money)).getText().toString();
    }

    /** An HTTP error on a list or the version check shows the server-error dialog. */
    @Test
    public void serverErrorsOfTheListsShowTheErrorDialog() {
        signIn("40721000009");
        // serverFails dismisses the dialogs still showing before each step, so every screen's
        // error dialog is checked on its own.
        serverFails("20016", () -> Robolectric.buildActivity(TransactionDetailActivity.class).setup());
        serverFails("20009", () -> Robolectric.buildActivity(MyRewardsActivity.class).setup());
        serverFails("30021", () -> Robolectric.buildActivity(MyReportActivity.class).setup());
        serverFails("30008", () -> Robolectric.buildActivity(TripListActivity.class).setup());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Row 0 of the settings list starts the version check, which sends request 20021.
        serverFails("20021", () -> ((ListView) settings.findViewById(R.id.lv_settings)).performItemClick(null, 0, 0));
    }

    /** J2: my rewards (20009) through the setting, with the coupon kinds shown. */
    @Test
    public void rewardsShowEachCouponKind() {
        String phone = "40722000002";
        signIn(phone);
        State s = server.state();
        synchronized (s) {
            State.Reward w = new State.Reward();
            w.name = "Spring";
            w.type = "1";
            w.value = "0.29";
            // endTime is in seconds and one day ahead, unlike the millisecond times used for
            // transactions.
            w.endTime = System.currentTimeMillis() / 1000 + 86400;
            w.used = true;
            s.account(phone).rewards.add(w);
        }
        MyRewardsActivity a = Robolectric.buildActivity(MyRewardsActivity.class).setup().get();
        PullToRefreshListView lv = a.findViewById(R.id.my_rewards_list);
        // Three rows: the reward added here plus the two the server account already holds, named
        // in the asserts below.
        waitUntil(() -> rows(lv) == 3);
        StringBuilder shown = new StringBuilder();
        // Positions 1 to 3 skip the header at 0.
        for (int i = 1; i <= 3; i++) {
            View row = lv.getRefreshableView().getAdapter().getView(i, null, lv);
            shown.append(((TextView) row.findViewById(R.id.my_rewards_adapter_item_name)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.my_rewards_adapter_item_percentage_text)).getText()).append('|')
                    .append(row.findViewById(R.id.is_use_rewards_text).getVisibility() == View.VISIBLE).append(';');
        }
        String all = shown.toString();
        assertTrue(all, all.contains("Welcome ride|" + a.getString(R.string.this_free) + "|false;"));
        assertTrue(all, all.contains("Ten percent off|" + a.getString(R.string.discount) + "10%|false;"));
        // The value "0.29" is expected as 29%, and the used flag as a visible marker.
        assertTrue(all, all.contains("Spring|" + a.getString(R.string.discount) + "29%|true;"));
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
    }

    /** J7: my reports (30021) → a report's detail with its stage, ticked fault boxes and review note. */
    @Test
    public void reportListOpensDetail() {
        String phone = "40722000003";
        signIn(phone);
        State.Report r = report(server.state(), phone, "2", "3", "1,3");
        r.content = "Brake loose";
        r.reviewNote = "Bike checked, no fault";
        r.images.add(server.url() + "/upload/x.jpg");

        MyReportActivity list = Robolectric.buildActivity(MyReportActivity.class).setup().get();
        PullToRefreshListView lv = list.findViewById(R.id.report_detail_list);
        waitUntil(() -> rows(lv) == 1);
        View row = lv.getRefreshableView().getAdapter().getView(1, null, lv);
        assertEquals(list.getString(R.string.report_type_text) + " " + list.getString(R.string.submit_two_title),
                ((TextView) row.findViewById(R.id.report_type_text)).getText().toString());

        // Position 1 is the first data row; the list reports the click and the screen records the
        // detail intent instead of opening it.
        lv.getRefreshableView().performItemClick(row, 1, 0);
        Intent i = shadowOf(list).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), i.getComponent().getClassName());

        ReportDetailActivity d = Robolectric.buildActivity(ReportDetailActivity.class, i).setup().get();
        assertEquals(list.getString(R.string.report_bike_number_text) + " 10000000003", text(d, R.id.report_detail_number));
        assertEquals(d.getString(R.string.not_approved), text(d, R.id.approved_text));
        assertEquals(ContextCompat.getColor(d, R.color.report_detail_color_two),
                ((TextView) d.findViewById(R.id.approved_text)).getCurrentTextColor());
        assertEquals("Brake loose", text(d, R.id.report_detail_content_text));
        assertEquals("Bike checked, no fault", text(d, R.id.audit_result_text));
        assertEquals(View.VISIBLE, d.findViewById(R.id.malfunction_image).getVisibility());
        // The fault list "1,3" given to report ticks boxes one and three and leaves box two clear.
        assertTrue(((CheckBox) d.findViewById(R.id.checkbox_one)).isChecked());
        assertFalse(((CheckBox) d.findViewById(R.id.checkbox_two)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.checkbox_three)).isChecked());
    }
}
