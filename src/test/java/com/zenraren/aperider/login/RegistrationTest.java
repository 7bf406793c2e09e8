/*
 * Fills the registration form for a signed-in phone, picks a region through the base pickRegion
 * round trip, and clicks register to see where the screen goes. One test sets the server's deposit
 * to "0" for a single click and puts "49.00" back in a finally block, so the other tests keep a
 * nonzero deposit. Another test walks through the refusals in the order the screen checks them.
 */
package com.zenraren.aperider.login;

import android.content.Intent;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.activity.MembershipActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: registration info (20005 type 1) leads to the deposit screen with the deposit amount. */
public class RegistrationTest extends LoginTestBase {

    /**
     * Fills every field except the region, which needs the picker; the password is a parameter so
     * the length rule can be tested.
     */
    private static void fill(RegistrationInfoActivity info, String password) {
        type(info, R.id.et_surname, "Ana");
        type(info, R.id.et_last_name, "Pop");
        type(info, R.id.et_email, "ana@example.org");
        type(info, R.id.et_password, password);
    }

    @Test
    public void registrationGoesToTheDepositScreenWithTheDeposit() {
        signIn("700600001");
        RegistrationInfoActivity info = start(RegistrationInfoActivity.class);
        fill(info, "password1");
        RegionBean region = pickRegion(info, 1);  // the region picker (job 4) hands its bean back
        assertEquals(region.getName(), text(info, R.id.et_region));
        // The bean carries the index of the row it was picked from, 1 here.
        assertEquals(1, region.getIndex());
        click(info, R.id.btn_register);
        Intent next = nextStarted(info, MembershipActivity.class);
        // The deposit amount goes on as a double extra; the default of 0 fails the check when it
        // is missing.
        assertTrue(next.getDoubleExtra("money", 0) > 0);
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutADepositRegistrationStillGoesToTheDepositScreen() {
        signIn("700600003");
        RegistrationInfoActivity info = start(RegistrationInfoActivity.class);
        fill(info, "password1");
        pickRegion(info, 1);
        // serverFails wraps a first click during which request 20005 fails; the same screen is
        // then clicked again with the deposit at "0".
        serverFails("20005", () -> click(info, R.id.btn_register));
        server.state().deposit = "0";
        try {
            click(info, R.id.btn_register);
            nextStarted(info, MembershipActivity.class);
        } finally {
            server.state().deposit = "49.00";
        }
    }

    @Test
    public void emptyFieldsShortPasswordAndMissingRegionAreRefused() {
        signIn("700600002");
        RegistrationInfoActivity info = start(RegistrationInfoActivity.class);
        // Refusal order: all fields empty gives not_null; filled in but with the five-letter
        // "short" password gives password_error; a long enough password with a region only typed,
        // never picked, gives the add-region message.
        click(info, R.id.btn_register);
        waitForDialog(str(R.string.not_null));
        fill(info, "short");
        type(info, R.id.et_region, "Somewhere");
        click(info, R.id.btn_register);
        waitForDialog(str(R.string.password_error));
        type(info, R.id.et_password, "password1");
        click(info, R.id.btn_register);
        waitForDialog(str(R.string.register_please_click_add_region));
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
