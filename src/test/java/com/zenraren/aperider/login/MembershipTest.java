/*
 * Opens the deposit screen for a signed-in phone, passing an amount of 1.0 in its intent. Each
 * test waits for the description to be filled from the server, then tries one payment way. The
 * PayU and PayPal tests check that the screen stays open, starts nothing more, and leaves the
 * account's depositPaid flag false. The card test checks that the screen hands off to
 * AddCardActivity in register mode and finishes.
 */
package com.zenraren.aperider.login;

import android.content.Intent;
import android.view.View;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.AddCardActivity;
import com.zenraren.aperider.features.login.activity.MembershipActivity;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the deposit screen (40007) and its payment ways; with the stand-ins the deposit stays unpaid. */
public class MembershipTest extends LoginTestBase {

    private MembershipActivity open(String phone) {
        signIn(phone);
        // The "money" extra is a double, the same type RegistrationTest reads from the intent that
        // opens this screen.
        return start(new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class).putExtra("money", 1.0));
    }

    private void waitForDeposit(MembershipActivity m) {
        // The description is empty until the deposit arrives. The amount is then cut out of the
        // money label by removing the in_use_cost_two string: a label of 49.00 plus that string
        // leaves 49.00. The description must be the formatted text for that amount.
        waitUntil(() -> !text(m, R.id.deposit_text_description).isEmpty());
        String amount = text(m, R.id.membership_money).replace(str(R.string.in_use_cost_two), "");
        assertEquals(str(R.string.my_deposit_description_text, amount), text(m, R.id.deposit_text_description));
    }

    @Test
    public void payUPaymentOpensThePayUPageAndStaysUnpaid() {
        MembershipActivity m = open("700700001");
        waitForDeposit(m);
        click(m, R.id.btn_confirm);  // PayU is the preset way
        Intent payu = nextStarted(m, PayUWebActivity.class);
        assertTrue(payu.getStringExtra(PayUWebActivity.PAYU_PARAM_KEY).contains("ORDER_REF="));
        // The dialog count is taken before the broadcast, so the wait sees a newly shown dialog
        // that has since closed, not an older one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        m.sendBroadcast(new Intent("payu_success"));  // what PayUWebActivity sends when the rider comes back
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs   // the verify request (40006) ran
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(m.isFinishing());
        // The server's account still shows the deposit unpaid after the verify round.
        assertFalse(server.state().account("700700001").depositPaid);
    }

    @Test
    public void cardPaymentGoesToAddCardInRegisterMode() {
        MembershipActivity m = open("700700002");
        click(m, R.id.stripe_select_layout);
        // Choosing the card way swaps the check marks: the card mark shows and the PayU mark
        // hides.
        assertEquals(View.VISIBLE, m.findViewById(R.id.stripe_select_image).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.payu_select_image).getVisibility());
        click(m, R.id.btn_confirm);
        Intent card = nextStarted(m, AddCardActivity.class);
        // The default of 0 makes the check fail when the mode extra is missing.
        assertEquals(AddCardActivity.MODE_REGISTER, card.getIntExtra("mode", 0));
        assertTrue(m.isFinishing());
    }

    @Test
    public void payPalPaymentStaysUnpaid() {
        MembershipActivity m = open("700700003");
        waitForDeposit(m);
        click(m, R.id.paypal_select_layout);
        // Counted before the click, for the same reason as in the PayU test.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(m, R.id.btn_confirm);   // 40011, then PayPal's page, which never completes here
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(m.isFinishing());
        assertFalse(server.state().account("700700003").depositPaid);
    }
}
