package com.zenraren.aperider.money;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.features.personal.activity.RechargeActivity;
import com.zenraren.aperider.utils.RechargeCheckbox;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RechargeActivityTest extends MoneyCase {

    /**
     * title is fixed, and deposit is put even when null; only the deposit type passes an amount.
     */
    private Intent recharge(String type, String deposit) {
        return new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class)
                .putExtra("type", type).putExtra("title", "Recharge").putExtra("deposit", deposit);
    }

    private boolean checked(RechargeActivity act, int id) {
        return ((RechargeCheckbox) act.findViewById(id)).getCbRecharge().isChecked();
    }

    /** The order the server made for the rider's latest payment/payu/recharge. */
    private State.Order lastOrder(State.Account a) {
        // It locks the state object that the server writes to. It returns the last order of this
        // phone that the iteration yields, or null when there is none.
        synchronized (server.state()) {
            State.Order last = null;
            for (State.Order o : server.state().orders.values()) {
                if (a.phone.equals(o.phone)) last = o;
            }
            return last;
        }
    }

    /**
     * Every broadcast the application has sent is searched, so a success sent before this call
     * still counts.
     */
    private boolean recharged() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "recharge_pay_success".equals(i.getAction()));
    }

    @Test
    public void balanceRechargeGoesThroughPayUAndStaysUnpaid() {
        State.Account a = rider("40716000001");
        RechargeActivity act = open(RechargeActivity.class, recharge("2", null));
        // 20 is checked by default, and choosing 50 unchecks it, so the options allow one choice
        // at a time.
        assertTrue(checked(act, R.id.cbRechargeTwenty));
        act.findViewById(R.id.cbRechargeFifty).performClick();
        assertTrue(checked(act, R.id.cbRechargeFifty));
        assertFalse(checked(act, R.id.cbRechargeTwenty));

        act.findViewById(R.id.btn_confirm_pay).performClick();
        // The PayU page opens only once the server has made the order, so the start is awaited.
        waitUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent payu = nextStarted(act);
        assertEquals(PayUWebActivity.class.getName(), payu.getComponent().getClassName());
        State.Order order = lastOrder(a);
        assertEquals(50, order.amount, 0.001);
        // The trailing & forces the whole reference to match, not just a prefix of a longer one.
        assertTrue(payu.getStringExtra(PayUWebActivity.PAYU_PARAM_KEY).contains("ORDER_REF=" + order.ref + "&"));

        // 离开 PayU 页面：40006 查询，未付款则留在本页
        open(PayUWebActivity.class, payu).onBackPressed();
        // Leaving PayU queries the unpaid order, so the page stays open, the balance stays 0 and
        // no success broadcast goes out.
        settle();
        assertFalse(act.isFinishing());
        assertEquals(0, a.balance, 0.001);
        assertFalse(recharged());

        // 测试里才能置为已付款
        order.paid = true;
        // With the order now paid, payu_success makes the page query again; this time it finishes
        // and announces the recharge.
        act.sendBroadcast(new Intent("payu_success"));
        waitUntil(act::isFinishing);
        assertTrue(recharged());
    }

    @Test
    public void rechargeAmountIsCheckedBeforePaying() {
        rider("40716000002");
        RechargeActivity act = open(RechargeActivity.class, recharge("2", null));
        act.findViewById(R.id.cbRechargeTwenty).performClick(); // 取消默认的 20
        act.findViewById(R.id.btn_confirm_pay).performClick();
        // With no option checked and no amount typed, the page refuses with not_null.
        assertEquals(act.getString(R.string.not_null), dialogMessage());

        EditText amount = act.findViewById(R.id.recharge_content_edit);
        // 0.001 and a lone dot both give cannot_be_one, and neither starts another activity.
        amount.setText("0.001");
        act.findViewById(R.id.btn_confirm_pay).performClick();
        assertEquals(act.getString(R.string.cannot_be_one), dialogMessage());
        amount.setText(".");
        act.findViewById(R.id.btn_confirm_pay).performClick();
        assertEquals(act.getString(R.string.cannot_be_one), dialogMessage());
        assertTrue(shadowOf(act).peekNextStartedActivity() == null);

        act.findViewById(R.id.cbRechargeHundred).performClick();
        amount.setText("7.5"); // 输入金额时取消金额选项
        assertFalse(checked(act, R.id.cbRechargeHundred));
    }

    @Test
    public void depositAndMembershipPayTheirOwnAmount() {
        State.Account a = rider("40716000003");
        a.authStatus = 2;
        // The "49.00" extra prefills the amount, and paying makes a server order of 49.
        RechargeActivity deposit = open(RechargeActivity.class, recharge("1", "49.00"));
        assertEquals("49.00", ((EditText) deposit.findViewById(R.id.recharge_content_edit)).getText().toString());
        deposit.findViewById(R.id.btn_confirm_pay).performClick();
        waitUntil(() -> lastOrder(a) != null);
        State.Order depositOrder = lastOrder(a);
        assertEquals(49, depositOrder.amount, 0.001);

        RechargeActivity member = open(RechargeActivity.class, recharge("3", null));
        // The membership price is filled in from loading, so the wait is on the field text
        // becoming 39.99.
        waitUntil(() -> "39.99".equals(text(member, R.id.recharge_content_edit)));
        member.findViewById(R.id.btn_confirm_pay).performClick();
        // The comparison is by reference, so a different order object shows that the membership
        // payment made its own order.
        waitUntil(() -> lastOrder(a) != depositOrder);
        assertEquals(39.99, lastOrder(a).amount, 0.001);
    }

    @Test
    public void automaticRechargeAnswerAndItsDeepLink() {
        State.Account a = rider("40716000004");
        a.addCard("**** 1111"); // 有默认卡：服务器直接扣款
        ActivityController<RechargeActivity> c = Robolectric.buildActivity(RechargeActivity.class, recharge("2", null)).setup();
        RechargeActivity act = c.get();
        act.findViewById(R.id.btn_confirm_pay).performClick();
        // The server charges the default card directly, and its answer here shows the pay_error
        // toast while the page stays open.
        waitUntil(() -> act.getString(R.string.pay_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act.isFinishing());

        // 浏览器 3-D Secure 之后回到 app
        State.Order order = lastOrder(a);
        order.paid = true;
        // The deep link reaches the running page through the same controller's newIntent, carrying
        // the order reference and SUCCESS; with the order paid, the page finishes.
        c.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("aperider://recharge?vendorOrderReference=" + order.ref + "&statusType=SUCCESS")));
        waitUntil(act::isFinishing);
        assertTrue(recharged());
    }
}
