/*
 * Checks the balance screen against the stub server: the balance text, the card rows in rvCards
 * with their default mark, swipe deletion, the add-card row that leads to PayU, and the LiveData
 * states of PayUViewModel's balance request. Each test seeds a paid rider's State.Account before
 * opening the activity, because the screen loads from the server once it is created. It then polls
 * with until, so that network answers and layout passes can land. Rows are read by child position,
 * which counts only rows that are laid out.
 */
package com.zenraren.aperider.money;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.di.InjectorUtils;
import com.zenraren.aperider.features.personal.activity.MyBalanceActivity;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.features.personal.activity.RechargeActivity;
import com.zenraren.aperider.utils.DataStatus;
import com.zenraren.aperider.viewmodels.PayUViewModel;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyBalanceActivityTest extends MoneyCase {

    /**
     * getChildAt indexes laid-out children, so row is a position on screen, not an adapter
     * position.
     */
    private String cardTitle(RecyclerView rv, int row) {
        return text(rv.getChildAt(row), R.id.tvCardTitle);
    }

    /**
     * A row is the default card when its ivCardSelected mark is VISIBLE.
     */
    private boolean isDefault(RecyclerView rv, int row) {
        return rv.getChildAt(row).findViewById(R.id.ivCardSelected).getVisibility() == View.VISIBLE;
    }

    @Test
    public void balanceCardsAndDepositAreShownAndTheDefaultCardChanges() {
        State.Account a = paidRider("40713000001");
        a.balance = 12.5;
        State.Card first = a.addCard("**** 1111");
        State.Card second = a.addCard("**** 2222");
        MyBalanceActivity act = open(MyBalanceActivity.class);
        RecyclerView rv = act.findViewById(R.id.rvCards);
        // Two cards give three children because the add-card row comes after the cards. The
        // balance 12.5 is shown with two decimals as 12.50.
        until(() -> "12.50".equals(text(act, R.id.remaining_sum_text)) && rv.getChildCount() == 3);
        assertEquals("**** 1111", cardTitle(rv, 0));
        assertTrue(isDefault(rv, 0));
        assertFalse(isDefault(rv, 1));
        // For a paid rider the deposit description is hidden, but its text is still formatted with
        // the server's deposit, as the next assertion checks.
        assertEquals(View.GONE, act.findViewById(R.id.deposit_text_description).getVisibility());
        assertEquals(act.getString(R.string.my_deposit_description_text, server.state().deposit),
                text(act, R.id.deposit_text_description));

        // Tapping the foreground of the second row moves the default. The wait needs both marks to
        // change, and the server's Card flags confirm that the change was sent.
        rv.getChildAt(1).findViewById(R.id.vForeground).performClick();
        until(() -> isDefault(rv, 1) && !isDefault(rv, 0));
        assertTrue(second.isDefault);
        assertFalse(first.isDefault);

        // Recharge starts RechargeActivity with type "2" and the member link with type "3", the
        // same codes that RechargeActivityTest opens for balance and membership.
        act.findViewById(R.id.btn_recharge).performClick();
        Intent recharge = nextStarted(act);
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("2", recharge.getStringExtra("type"));
        act.findViewById(R.id.member_text_click).performClick();
        assertEquals("3", nextStarted(act).getStringExtra("type"));
    }

    @Test
    public void swipingACardLeftDeletesItAndRelistsTheCards() {
        State.Account a = paidRider("40713000002");
        a.addCard("**** 1111");
        a.addCard("**** 2222");
        MyBalanceActivity act = open(MyBalanceActivity.class);
        RecyclerView rv = act.findViewById(R.id.rvCards);
        until(() -> rv.getChildCount() == 3);

        View row = rv.getChildAt(0);
        // This builds a left swipe on the first row, at its vertical middle. It starts 5 px inside
        // the right edge and makes ten moves of a tenth of the width each, then lifts at x 0. For
        // a 1000 px list the moves reach 895, 795 and so on down to -5.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = rv.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * rv.getWidth() / 10f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));

        // One card left on the server gives two adapter items, that card plus the add row. The
        // wait needs the server, the adapter and the laid-out children to agree.
        until(() -> a.cards.size() == 1 && rv.getAdapter().getItemCount() == 2 && rv.getChildCount() == 2);
        assertEquals("**** 2222", a.cards.get(0).mask);
        assertEquals("**** 2222", cardTitle(rv, 0));
    }

    @Test
    public void addingACardOpensThePayUPageAndLeavingItRefreshesTheCards() {
        State.Account a = paidRider("40713000003");
        MyBalanceActivity act = open(MyBalanceActivity.class);
        RecyclerView rv = act.findViewById(R.id.rvCards);
        until(() -> rv.getChildCount() == 1);

        // With no cards the only child is the add-card row. Its click does not start PayU at once,
        // so the start is awaited before the intent is read.
        rv.getChildAt(0).performClick();
        until(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent payu = nextStarted(act);
        assertEquals(PayUWebActivity.class.getName(), payu.getComponent().getClassName());
        assertTrue(payu.getStringExtra(PayUWebActivity.PAYU_PARAM_KEY).contains("ORDER_REF="));

        a.addCard("**** 3333"); // 在 PayU 页面加的卡
        PayUWebActivity web = open(PayUWebActivity.class, payu);
        WebView page = web.findViewById(R.id.payu_webview);
        String next = server.url() + "/order/next"; // 页面里的跳转或链接照常打开，不再把订单 POST 过去
        // The client does not hand page links back to the app. It loads them in the same WebView,
        // which is seen here as the last loaded URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        // Backing out of PayU finishes it and makes the balance screen reload its cards, so the
        // card added on the server appears first, above the add row.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        until(() -> rv.getChildCount() == 2);
        assertEquals("**** 3333", cardTitle(rv, 0));
    }

    @Test
    public void balanceRequestGoesThroughLoadingToSuccessOrError() {
        paidRider("40713000004");
        MyBalanceActivity act = open(MyBalanceActivity.class);
        View loading = act.findViewById(R.id.rlLoadingView);
        PayUViewModel vm = ViewModelProviders.of(act, InjectorUtils.providePayUViewModelFactory(act))
                .get(PayUViewModel.class);
        // The first wait lets the request made on creation succeed. Clearing then drops the
        // current value that LiveData replays to a new observer, so seen records only the next
        // call.
        until(() -> vm.getUserBalanceResponse().getValue().status == DataStatus.SUCCESS);
        List<DataStatus> seen = new ArrayList<>();
        vm.getUserBalanceResponse().observe(act, r -> seen.add(r.status));
        seen.clear();

        vm.getUserBalance();
        // LOADING arrives during getUserBalance itself, together with the loading view. SUCCESS
        // comes later from the server and hides the view again.
        assertEquals(Arrays.asList(DataStatus.LOADING), seen);
        assertEquals(View.VISIBLE, loading.getVisibility());
        until(() -> seen.size() == 2);
        assertEquals(Arrays.asList(DataStatus.LOADING, DataStatus.SUCCESS), seen);
        assertEquals(View.GONE, loading.getVisibility());

        // 服务器不认的 token：ERROR，提示 202
        RuntimeEnvironment.getApplication().getSharedPreferences("save_name", Context.MODE_PRIVATE)
                .edit().putString("token", "expired").commit();
        MyBalanceActivity act2 = open(MyBalanceActivity.class);
        // The ViewModel is fetched for act2, so it is a separate instance from vm, created after
        // the stored token was replaced.
        PayUViewModel vm2 = ViewModelProviders.of(act2, InjectorUtils.providePayUViewModelFactory(act2))
                .get(PayUViewModel.class);
        until(() -> vm2.getUserBalanceResponse().getValue().status == DataStatus.ERROR);
        assertEquals(View.GONE, act2.findViewById(R.id.rlLoadingView).getVisibility());
        // shown matches the dialog by its message instead of taking the latest dialog, since
        // another dialog may sit above it.
        assertNotNull(shown(act2.getString(R.string.code_202_no_data)));
    }
}
