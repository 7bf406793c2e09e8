/*
 * Tests the trip detail, reached from the trip list with a trip seeded into the stub server, or
 * from the map after a ride ends while it is stopped. It also covers the payment and share actions
 * on the detail. fromTheList seeds the trip, sets the location permission and a fix, opens the
 * list, taps a row and follows to the detail. routeMap waits until the detail's map has a
 * polyline. Payment tests reopen the same detail intent for each choice, since a choice leads away
 * from the earlier screen.
 */
package com.zenraren.aperider.ride;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.googlemap.activity.TripDetailActivity;
import com.zenraren.aperider.features.login.activity.AddCardActivity;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.aperider.utils.PayDialog;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-9: the trip detail (types 1, 2 in RideTest, 3), paying for the trip, sharing it. */
public class TripDetailTest extends RideCase {

    /** The rider's trip in the list → tap → 30015 → the detail (type 3). */
    private TripDetailActivity fromTheList(String phone, boolean paid) {
        // A location fix is available unless a test asks otherwise.
        return fromTheList(phone, paid, true);
    }

    private TripDetailActivity fromTheList(String phone, boolean paid, boolean located) {
        State.Trip t = new State.Trip();
        // Id 8000 plus the current trip count, so each trip added in a test gets a different id.
        t.id = String.valueOf(8000 + server.state().trips.size());
        // paidRider signs the rider in; its phone ties the trip to that account.
        t.phone = paidRider(phone).phone;
        t.number = "10000000004";
        t.end = System.currentTimeMillis();
        // Twenty minutes long, which the detail shows as "20"; 2400 shows as "2.4", 96 as "96.0"
        // and 1 as "1.00".
        t.start = t.end - 20 * 60000;
        t.distance = 2400;
        t.calorie = 96;
        t.amount = 1;
        t.orbit = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"; // 三个点
        t.paid = paid;
        // A paid trip shows its way ("Balance") on the payment line; an unpaid one has none.
        t.way = paid ? "Balance" : "";
        server.state().trips.add(t);
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Both location permissions are denied, so the detail gets no fix.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        moveTo(44.4268, 26.1036);
        TripListActivity list = open(new Intent(app, TripListActivity.class), TripListActivity.class);
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_trip)).getRefreshableView();
        // Waits for at least two rows, then taps position 1, the row taken to be the seeded trip.
        tickUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        rows.performItemClick(null, 1, 0);
        return follow(list, TripDetailActivity.class);
    }

    /** The detail's map once the route is drawn on it. */
    private GoogleMap routeMap(TripDetailActivity detail) {
        // One-element array so the map callback lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) detail.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        // Waits for the map callback and for a drawn polyline.
        tickUntil(() -> map[0] != null && !map[0].getPolylines().isEmpty());
        return map[0];
    }

    private static PayDialog payDialog() {
        // Searches every shown dialog, not just the latest, since other dialogs may open after the
        // pay dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PayDialog && d.isShowing()) return (PayDialog) d;
        }
        return null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tripFromTheListShowsItsRouteAndPaymentLine() {
        TripDetailActivity detail = fromTheList("0740000301", true);
        assertEquals("10000000004", text(detail, R.id.tx_bike_number));
        assertEquals("2.4", text(detail, R.id.trip_detail_distance));
        assertEquals("20", text(detail, R.id.trip_detail_duration));
        assertEquals("96.0", text(detail, R.id.trip_detail_energy));
        assertEquals("1.00", text(detail, R.id.trip_detail_carbon));
        assertEquals("Balance", text(detail, R.id.discount_coupon_text));
        // The encoded orbit holds three points, drawn as one polyline.
        assertEquals(3, routeMap(detail).getPolylines().get(0).getPoints().size());
        // A paid trip offers no payment.
        assertNull(payDialog());
    }

    @Test
    public void routeIsDrawnWithoutALocationFix() {
        TripDetailActivity detail = fromTheList("0740000305", true, false);
        // The route is still drawn without a location fix.
        assertEquals(1, routeMap(detail).getPolylines().size());
    }

    @Test
    public void rideEndedWhileTheMapWasAwayOpensTheDetailOnReturn() {
        MainActivity ma = ride("0740000302", "10000000012");
        // The lock closes while the map is stopped; resuming must lead on to the detail.
        controller(ma).pause().stop();
        assertTrue(server.closeLock("10000000012"));
        controller(ma).start().resume();
        TripDetailActivity detail = follow(ma, TripDetailActivity.class);
        // Type 1 here, where the map learns of the end on its return.
        assertEquals(1, detail.getIntent().getIntExtra("type", 0));
        assertEquals("10000000012", text(detail, R.id.tx_bike_number));
    }

    @Test
    public void unpaidTripOffersThePaymentChoicesThatEndUnpaid() {
        TripDetailActivity detail = fromTheList("0740000303", false);
        // 3 PayU：40003 payType 12 → PayU 网页；页面不会完成，40006 答复未支付
        payDialog().findViewById(R.id.btn_pay_payu).performClick();
        // The web screen gets payment parameters containing ORDER_REF=.
        assertTrue(started(detail, PayUWebActivity.class).getStringExtra(PayUWebActivity.PAYU_PARAM_KEY).contains("ORDER_REF="));
        // Broadcasting payu_success makes the detail ask the server about the payment.
        app.sendBroadcast(new Intent("payu_success"));
        tickUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // 40006
        // An unpaid answer leaves the detail open.
        assertFalse(detail.isFinishing());
        // 2 信用卡：AddCardActivity 行程支付模式
        TripDetailActivity second = open(detail.getIntent(), TripDetailActivity.class);
        // A second screen from the same intent, since the first has moved on.
        payDialog().findViewById(R.id.btn_pay_card).performClick();
        assertEquals(3, started(second, AddCardActivity.class).getIntExtra("mode", 0));
        // 1 PayPal：40011 之后是 PayPal 的页面，这里不会完成，行程仍未支付
        TripDetailActivity third = open(detail.getIntent(), TripDetailActivity.class);
        payDialog().findViewById(R.id.btn_pay_paypal).performClick();
        tickUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // 40011
        assertFalse(third.isFinishing());
        // The seeded trip is the last in the list and is still unpaid.
        assertFalse(server.state().trips.get(server.state().trips.size() - 1).paid);
    }

    @Test
    public void shareCombinesTheMapWithTheBottomStripAndOpensTheChooser() {
        TripDetailActivity detail = fromTheList("0740000304", true);
        // Waits until the bottom strip is laid out, since the shared image joins it to the map.
        tickUntil(() -> detail.findViewById(R.id.ll_bottom).getHeight() > 0);
        detail.findViewById(R.id.btn_share).performClick();
        tickUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an image share intent.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
