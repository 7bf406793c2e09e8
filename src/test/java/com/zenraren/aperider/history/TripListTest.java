/*
 * Drives the trip history list against trips seeded in the server's State. Pages of ten rows are
 * loaded, pulling up appends the next page, and pulling down or the update broadcast reloads the
 * first page. After each load the tests read the list's pull mode to check how the page size sets
 * it. One test opens a row and checks the detail intent it starts. Each test signs in its own
 * phone, so seeded trips do not mix.
 */
package com.zenraren.aperider.history;

import android.content.Intent;
import android.view.View;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.TripDetailActivity;
import com.zenraren.aperider.features.personal.activity.TripListActivity;
import com.zenraren.aperider.features.personal.bean.DealDetailsBean;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase.Mode;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripListTest extends HistoryTest {

    /**
     * An empty Intent starts the activity with no extras.
     */
    private TripListActivity open() {
        return Robolectric.buildActivity(TripListActivity.class, new Intent()).setup().get();
    }

    /** J1/J2: twelve trips come in pages of ten; a row opens the trip's detail (30015 → TripDetailActivity type 3). */
    @Test
    public void pagesThroughTripsAndOpensADetail() {
        String phone = "40721000001";
        signIn(phone);
        // Trips 1 to 11 are paid. Trip 0, the newest since it ended just now, is unpaid. Twelve
        // trips make one full page of ten plus a page of two.
        for (int i = 1; i < 12; i++) trip(server.state(), phone, i, true);
        State.Trip newest = trip(server.state(), phone, 0, false);

        TripListActivity a = open();
        PullToRefreshListView lv = a.findViewById(R.id.lv_trip);
        // The first page holds ten rows and the mode is BOTH, so both pulls are allowed. The list
        // carries one header row.
        waitUntil(() -> rows(lv) == 10);
        assertEquals(Mode.BOTH, lv.getMode());
        assertEquals(1, lv.getRefreshableView().getHeaderViewsCount());

        // Pulling up loads the last two rows, 12 in all. That short page switches the mode to
        // PULL_FROM_START, and the refresh ends.
        pull(lv, false);
        waitUntil(() -> rows(lv) == 12);
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        assertFalse(lv.isRefreshing());

        // the newest trip (unpaid) is the first row, below the header
        View first = lv.getRefreshableView().getAdapter().getView(1, null, lv);
        assertEquals(a.getString(R.string.no_pay),
                ((android.widget.TextView) first.findViewById(R.id.pay_state_text)).getText().toString());

        // Clicking position 1 must start TripDetailActivity with type 3. Its serialized
        // DealDetailsBean must carry the newest trip's bike number.
        lv.getRefreshableView().performItemClick(first, 1, 0);
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("type", 0));
        DealDetailsBean bean = (DealDetailsBean) detail.getSerializableExtra("dealDetailsBean");
        assertNotNull(bean);
        assertEquals(newest.number, bean.getTradeVo().getBikeUseVo().getNumber());
    }

    /** Pull-to-refresh modes: a short last page allows only pull-down; pull-down reloads the first page. */
    @Test
    public void modesFollowThePageSize() {
        String phone = "40721000002";
        signIn(phone);
        // With exactly ten trips the first page is full, so the list cannot yet tell that there is
        // nothing more.
        for (int i = 0; i < 10; i++) trip(server.state(), phone, i, true);

        TripListActivity a = open();
        PullToRefreshListView lv = a.findViewById(R.id.lv_trip);
        waitUntil(() -> rows(lv) == 10);
        assertEquals(Mode.BOTH, lv.getMode());

        // a full page may have more: the next page is empty, which ends the paging
        pull(lv, false);
        // The empty second page sets PULL_FROM_START and adds no rows.
        waitUntil(() -> lv.getMode() == Mode.PULL_FROM_START && !lv.isRefreshing());
        assertEquals(10, rows(lv));

        // pull-up is no longer allowed: no request starts
        pull(lv, false);
        assertFalse(lv.isRefreshing());

        // An eleventh trip is added before pulling down. The reload still shows ten rows, which is
        // the first page, and BOTH comes back because that page is full again.
        trip(server.state(), phone, 10, true);
        pull(lv, true);
        // isRefreshing is already true right after the pull-down, before the request answers.
        assertTrue(lv.isRefreshing());
        waitUntil(() -> rows(lv) == 10 && !lv.isRefreshing());
        assertEquals(Mode.BOTH, lv.getMode());
    }

    /** The update broadcast (after a trip is paid) reloads from the first page instead of appending the current one. */
    @Test
    public void updateBroadcastReloadsFirstPage() {
        String phone = "40721000003";
        signIn(phone);
        for (int i = 0; i < 15; i++) trip(server.state(), phone, i, true);

        TripListActivity a = open();
        PullToRefreshListView lv = a.findViewById(R.id.lv_trip);
        waitUntil(() -> rows(lv) == 10);
        pull(lv, false);
        waitUntil(() -> rows(lv) == 15);

        // The trip_list_update_data broadcast must replace the 15 loaded rows with the 10 of the
        // first page, not keep them.
        a.sendBroadcast(new Intent("trip_list_update_data"));
        waitUntil(() -> rows(lv) != 15);
        assertEquals(10, rows(lv));
        assertEquals(Mode.BOTH, lv.getMode());
    }

    @Test
    public void noTripsShowsTheEmptyText() {
        signIn("40721000004");
        TripListActivity a = open();
        View empty = a.findViewById(R.id.empty_text);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.lv_trip).getVisibility());
    }
}
