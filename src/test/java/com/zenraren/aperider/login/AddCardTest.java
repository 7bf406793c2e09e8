/*
 * Checks the add-card screen in register mode. Empty and refused input must end in a dialog
 * without starting any activity. The scan image must start the card.io scanner for a result.
 */
package com.zenraren.aperider.login;

import android.content.Intent;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.AddCardActivity;

import org.junit.Test;

import io.card.payment.CardIOActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the add-card screen's checks (before any Stripe call) and the card.io scan hand-off. */
public class AddCardTest extends LoginTestBase {

    /**
     * MODE_REGISTER is passed as the mode extra. start comes from LoginTestBase.
     */
    private static AddCardActivity open() {
        return start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AddCardActivity.class)
                .putExtra("mode", AddCardActivity.MODE_REGISTER));
    }

    @Test
    public void emptyFieldAndInvalidCardAreRefused() {
        AddCardActivity add = open();
        // An empty name stops at not_null first. Once the name is filled, a card number that the
        // screen's check refuses gives illegal_credit_card. Neither click starts an activity.
        type(add, R.id.et_name, "");
        click(add, R.id.btn_register);
        waitForDialog(str(R.string.not_null));
        type(add, R.id.et_name, "Ana Pop");
        type(add, R.id.et_card_number, "4242424242424241");
        click(add, R.id.btn_register);
        waitForDialog(str(R.string.illegal_credit_card));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void scanButtonStartsCardIo() {
        AddCardActivity add = open();
        click(add, R.id.img_scan_card);
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // Manual entry must stay allowed in the scan intent. The default passed is true, so this
        // assertion also fails if the extra is missing.
        assertFalse(scan.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true));
        // card.io's CreditCard (the scan result) fails bytecode verification under Robolectric: not simulated here
    }
}
