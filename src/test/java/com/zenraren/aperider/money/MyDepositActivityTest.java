/*
 * Tests the deposit screen, which gets the rider's status as a string extra and then offers
 * payment, offers a refund or closes. The unpaid case hands over to RechargeActivity with type "1"
 * and the server's deposit amount. The refund helper confirms the dialog and returns the message
 * of the server's answer. Its hook changes server state between the confirm dialog and the click,
 * so one account covers every answer.
 */
package com.zenraren.aperider.money;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.MyDepositActivity;
import com.zenraren.aperider.features.personal.activity.RechargeActivity;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class MyDepositActivityTest extends MoneyCase {

    /**
     * The status extra comes from a.status(). The description fills only after loading, so a
     * non-empty description marks the page as ready.
     */
    private MyDepositActivity openDeposit(State.Account a) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyDepositActivity.class)
                .putExtra("status", String.valueOf(a.status()));
        MyDepositActivity act = open(MyDepositActivity.class, i);
        waitUntil(() -> text(act, R.id.deposit_text_description).length() > 0);
        return act;
    }

    @Test
    public void unpaidDepositIsShownAndPaidThroughRecharge() {
        State.Account a = rider("40715000001");
        a.authStatus = 2;
        MyDepositActivity act = openDeposit(a);
        // With authStatus 2 and no paid deposit, the deposit reads 0.00 and the button shows the
        // pay label.
        assertEquals("0.00", text(act, R.id.deposit_text));
        assertEquals(act.getString(R.string.my_deposit_description_text, server.state().deposit),
                text(act, R.id.deposit_text_description));
        Button pay = act.findViewById(R.id.btn_confirm_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(act.getString(R.string.my_deposit_confirm_btn), pay.getText().toString());

        // Paying passes type "1" and the deposit as a string to RechargeActivity, and closes this
        // page.
        pay.performClick();
        Intent recharge = nextStarted(act);
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals("1", recharge.getStringExtra("type"));
        assertEquals(server.state().deposit, recharge.getStringExtra("deposit"));
        assertTrue(act.isFinishing());
    }

    /** Asks for the refund (the button shows for status 6 with a paid deposit) and gives the answer's message. */
    private String refund(State.Account a, Runnable before) {
        // The hook runs after the confirm dialog is shown but before its positive button is
        // clicked, so the request sees the state it sets.
        MyDepositActivity act = openDeposit(a);
        act.findViewById(R.id.btn_confirm_pay).performClick();
        assertEquals(act.getString(R.string.my_deposit_return_deposit_message), dialogMessage());
        before.run();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // dialogMessage returns null while the request spinner is the latest dialog, so the wait
        // ends only when the answer dialog shows.
        waitUntil(() -> dialogMessage() != null);
        return dialogMessage();
    }

    @Test
    public void refundRequestGivesEachAnswerOfTheServer() {
        State.Account a = rider("40715000002");
        a.authStatus = 6;
        a.depositPaid = true;
        State.Trip unpaid = new State.Trip();
        unpaid.phone = a.phone;
        unpaid.amount = 2;
        // Each case sets one server condition and undoes it afterwards: an unpaid trip, a ride in
        // use, an unpaid deposit, none at all, and a refund already requested.
        String msg = refund(a, () -> server.state().trips.add(unpaid));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unpaid_orders), msg);
        server.state().trips.remove(unpaid);

        msg = refund(a, () -> server.state().rides.put(a.phone, new State.Ride()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bicycle_is_in_use), msg);
        server.state().rides.remove(a.phone);

        msg = refund(a, () -> a.depositPaid = false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_pay_the_deposit), msg);
        a.depositPaid = true;

        msg = refund(a, () -> { });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.return_deposit_success_message, "7"), msg);
        assertTrue(a.refundRequested);

        // refundRequested is cleared so that the earlier success does not linger. The hook then
        // sets it again so that the server sees an application already open.
        a.refundRequested = false;
        msg = refund(a, () -> a.refundRequested = true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.in_the_application), msg);
    }

    @Test
    public void unfinishedRegistrationOrRefundUnderReviewClosesThePage() {
        rider("40715000003");
        // Status "1" shows not_perfect and "5" shows in_the_application; confirming either one
        // finishes the page.
        for (String status : new String[]{"1", "5"}) {
            MyDepositActivity act = open(MyDepositActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MyDepositActivity.class).putExtra("status", status));
            AlertDialog hint = shown(act.getString("1".equals(status) ? R.string.not_perfect : R.string.in_the_application));
            clickDialog(hint, AlertDialog.BUTTON_POSITIVE);
            assertTrue(act.isFinishing());
        }
    }
}
