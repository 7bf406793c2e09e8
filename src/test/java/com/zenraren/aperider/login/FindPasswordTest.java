/*
 * Runs the find-password screen and the reset screen against the server. A code is requested and
 * typed, and next opens ResetActivity with the phone. The new password is typed twice, and the
 * login screen still open underneath must then show the phone and new password and sign in. Other
 * tests check that a second code request cancels the previous countdown, and that wrong codes,
 * unknown phones, and empty or differing fields are refused.
 */
package com.zenraren.aperider.login;

import android.content.Intent;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.activity.FindPasswordActivity;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.features.login.activity.ResetActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 9: find password (10004) → reset (20022) → back on the login screen with the fields filled. */
public class FindPasswordTest extends LoginTestBase {

    private FindPasswordActivity openFromLogin(LoginActivity login) {
        click(login, R.id.login_forget_text);
        return start(nextStarted(login, FindPasswordActivity.class));
    }

    private String requestCode(FindPasswordActivity find, String phone) {
        type(find, R.id.find_et_phone, phone);
        click(find, R.id.find_btn_code);
        waitUntil(() -> server.lastCode(phone) != null);
        return server.lastCode(phone);
    }

    @Test
    public void resetPasswordFillsTheLoginScreenAndLogsIn() {
        // server.signIn makes the phone a known account first. An unknown phone is refused with
        // phone_not_exist, as the wrong-code test shows.
        server.signIn("700900001");
        LoginActivity login = start(LoginActivity.class);
        FindPasswordActivity find = openFromLogin(login);
        type(find, R.id.find_et_code, requestCode(find, "700900001"));
        click(find, R.id.find_btn_next);
        Intent resetIntent = nextStarted(find, ResetActivity.class);
        assertEquals("700900001", resetIntent.getStringExtra("phone"));
        ResetActivity reset = start(resetIntent);
        type(reset, R.id.reset_password_et, "newpass123");
        type(reset, R.id.reset_password_et_two, "newpass123");
        click(reset, R.id.reset_password_btn);
        // The same LoginActivity instance is kept. Once the reset finishes, its password and phone
        // fields must be filled, and a login tap must reach MainActivity with the new password.
        waitUntil(reset::isFinishing);
        waitUntil(() -> "newpass123".equals(text(login, R.id.et_login_password)));
        assertEquals("700900001", text(login, R.id.et_login_phone));
        click(login, R.id.btn_login);
        nextStarted(login, MainActivity.class);
    }

    @Test
    public void codeSentAgainAfterEditingThePhoneStopsTheFirstCountdown() {
        FindPasswordActivity find = openFromLogin(start(LoginActivity.class));
        type(find, R.id.find_et_phone, "700900003");
        click(find, R.id.find_btn_code);
        // The first timer is read before the phone is edited and the code is requested again.
        Timer first = ReflectionHelpers.getField(find, "timer");
        type(find, R.id.find_et_phone, "700900004");
        click(find, R.id.find_btn_code);
        assertCancelled(first);
    }

    @Test
    public void serverErrorOnTheResetShowsTheErrorDialog() {
        // Builds ResetActivity from a login screen with a token from server.signIn, skipping the
        // find step. After the failing 20022 round, the reset screen stays open.
        ResetActivity reset = start(new Intent(start(LoginActivity.class), ResetActivity.class)
                .putExtra("token", server.signIn("700900005")).putExtra("phone", "700900005"));
        type(reset, R.id.reset_password_et, "newpass123");
        type(reset, R.id.reset_password_et_two, "newpass123");
        serverFails("20022", () -> click(reset, R.id.reset_password_btn));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void wrongCodeAndUnknownPhoneAreRefused() {
        server.signIn("700900002");
        FindPasswordActivity find = openFromLogin(start(LoginActivity.class));
        // A wrong code gives invalid_code. Then, with the phone changed to one never signed in,
        // next gives phone_not_exist.
        type(find, R.id.find_et_code, requestCode(find, "700900002") + "9");
        click(find, R.id.find_btn_next);
        waitForDialog(str(R.string.invalid_code));
        type(find, R.id.find_et_phone, "700900098");
        click(find, R.id.find_btn_next);
        waitForDialog(str(R.string.phone_not_exist));
    }

    @Test
    public void emptyAndDifferingFieldsAreRefused() {
        FindPasswordActivity find = openFromLogin(start(LoginActivity.class));
        click(find, R.id.find_btn_next);
        assertEquals(str(R.string.not_null), toast());
        // Only the reset screen's local checks are reached. Empty fields give not_null, two
        // passwords differing in one character give unlike, and the screen stays open.
        ResetActivity reset = start(new Intent(find, ResetActivity.class).putExtra("token", "t").putExtra("phone", "1"));
        click(reset, R.id.reset_password_btn);
        assertEquals(str(R.string.not_null), toast());
        type(reset, R.id.reset_password_et, "newpass123");
        type(reset, R.id.reset_password_et_two, "newpass124");
        click(reset, R.id.reset_password_btn);
        assertEquals(str(R.string.unlike), toast());
        assertFalse(reset.isFinishing());
    }
}
