/*
 * Runs the SMS sign-up and sign-in screen against the server. requestCode types a phone, taps the
 * code button and reads the code the server recorded. logIn types a code, ticks four agreement
 * boxes and taps ride. Tests chain these and then check which activity starts next, which dialog
 * or toast appears, and that local checks stop a request before the server sees it. The timer
 * field is read by reflection to check that a second code request cancels the first countdown.
 */
package com.zenraren.aperider.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.activity.AreaCodeActivity;
import com.zenraren.aperider.features.login.activity.AuthenticationActivity;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;

import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: SMS sign-up / sign-in on AuthenticationActivity against the stand-in server. */
public class AuthenticationTest extends LoginTestBase {

    /**
     * Reaches the screen as a user does, through the register link on the login screen, then
     * starts the intent that the login screen fired.
     */
    private AuthenticationActivity openFromLogin() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_register_text);
        return start(nextStarted(login, AuthenticationActivity.class));
    }

    /** Types the phone, asks for a code and returns the code that the server sent. */
    private String requestCode(AuthenticationActivity auth, String phone) {
        type(auth, R.id.et_phone, phone);
        click(auth, R.id.btn_code);
        // Polls until the server holds a code for this phone; the same call then returns it.
        waitUntil(() -> server.lastCode(phone) != null);
        return server.lastCode(phone);
    }

    private static void logIn(Activity auth, String code) {
        type(auth, R.id.et_code, code);
        // Ticks four agreement boxes before tapping ride. The malformed-fields test shows that
        // without them the screen answers agree_agreement.
        for (int id : new int[]{R.id.agreement_check_one, R.id.agreement_check_two,
                R.id.agreement_check_four, R.id.agreement_check_five}) {
            ((CheckBox) auth.findViewById(id)).setChecked(true);
        }
        click(auth, R.id.btn_ride);
    }

    @Test
    public void newUserSignsUpWithTheSmsCodeAndGoesToRegistration() {
        AuthenticationActivity auth = openFromLogin();
        String code = requestCode(auth, "700200001");
        // The button label must become one or two digits followed by s, which the pattern allows
        // from 0s to 69s. The button stays disabled while the countdown runs.
        waitUntil(() -> text(auth, R.id.btn_code).matches("[1-6]?[0-9]s"));  // the 60 s countdown runs
        assertFalse(auth.findViewById(R.id.btn_code).isEnabled());
        logIn(auth, code);
        nextStarted(auth, RegistrationInfoActivity.class);
        // A sign-up leaves a token in the save_name shared preferences.
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("save_name", Context.MODE_PRIVATE)
                .getString("token", null));
    }

    @Test
    public void knownUserSignsInWithTheSmsCodeAndGoesToTheMap() {
        // signIn registers the phone first, so the same flow leads to MainActivity instead of
        // registration.
        signIn("700200002");
        AuthenticationActivity auth = openFromLogin();
        logIn(auth, requestCode(auth, "700200002"));
        nextStarted(auth, MainActivity.class);
    }

    @Test
    public void codeRequestedOnAnEarlierVisitStillSignsIn() {
        // The code is requested on a first screen, which is then finished. A second screen, opened
        // from login, must still accept that code.
        AuthenticationActivity first = start(AuthenticationActivity.class);
        String code = requestCode(first, "700200003");
        first.finish();
        AuthenticationActivity auth = openFromLogin();
        type(auth, R.id.et_phone, "700200003");
        logIn(auth, code);
        // Waits for either a started activity or a dialog other than the loading one. It then
        // requires that no dialog is showing, so any error dialog fails the test.
        waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null
                || (dialogMessage() != null && !dialogMessage().equals(str(R.string.request_loading))));
        assertEquals(null, dialogMessage());
        nextStarted(auth, RegistrationInfoActivity.class);
        // The area code shown on the screen must equal the phoneCode stored for the new account.
        assertEquals(text(auth, R.id.area_code_text), server.state().account("700200003").phoneCode);
    }

    @Test
    public void wrongCodeShowsInvalidCode() {
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        // Appending 9 to the code the server sent makes it wrong.
        logIn(auth, requestCode(auth, "700200004") + "9");
        waitForDialog(str(R.string.invalid_code));
    }

    @Test
    public void codeLimitReachedShowsTheLimitMessage() {
        // Sets today's SMS count for this phone to smsLimit in State, so the next code request is
        // over the limit without any codes being sent first.
        State.Sms sms = new State.Sms();
        sms.day = LocalDate.now().toString();
        sms.count = server.state().smsLimit;
        server.state().codes.put("700200006", sms);
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        type(auth, R.id.et_phone, "700200006");
        click(auth, R.id.btn_code);
        waitForDialog(str(R.string.max_message_count));
    }

    @Test
    public void emptyAndMalformedFieldsAreRefusedBeforeAnyRequest() {
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        // Each click hits one local check in turn: empty phone, a phone with a letter, empty code,
        // a code with a letter, then unticked agreements. The server must hold no code afterwards.
        click(auth, R.id.btn_code);
        assertEquals(str(R.string.not_null), toast());
        type(auth, R.id.et_phone, "7002x");
        click(auth, R.id.btn_code);
        assertEquals(str(R.string.phone_incorrectness), toast());
        click(auth, R.id.btn_ride);
        assertEquals(str(R.string.not_null), toast());
        type(auth, R.id.et_phone, "700200005");
        type(auth, R.id.et_code, "12a4");
        click(auth, R.id.btn_ride);
        assertEquals(str(R.string.code_is_not_correct), toast());
        type(auth, R.id.et_code, "1234");
        click(auth, R.id.btn_ride);
        assertEquals(str(R.string.agree_agreement), toast());
        assertEquals(null, server.lastCode("700200005"));
    }

    @Test
    public void serverErrorsOfTheSignInScreensShowTheErrorDialog() {
        serverFails("50003", () -> start(AreaCodeActivity.class));
        AuthenticationActivity auth = openFromLogin();
        String code = requestCode(auth, "700500051");
        serverFails("10002", () -> logIn(auth, code));
    }

    @Test
    public void secondCodeRequestStopsTheFirstCountdown() {
        AuthenticationActivity auth = openFromLogin();
        type(auth, R.id.et_phone, "700500052");
        click(auth, R.id.btn_code);
        // The timer is read right after the first tap, before the second tap replaces the field.
        Timer first = ReflectionHelpers.getField(auth, "timer");
        click(auth, R.id.btn_code);
        assertCancelled(first);
    }

    @Test
    public void agreementLinksOpenTheGuidePages() {
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        // The first span of agreement_two_text opens guide type 8. The two spans of
        // agreement_five_text open types 10 and 1.
        assertEquals(8, openLink(auth, R.id.agreement_two_text, 0));
        assertEquals(10, openLink(auth, R.id.agreement_five_text, 0));
        assertEquals(1, openLink(auth, R.id.agreement_five_text, 1));
    }

    /**
     * Calls onClick on the index-th clickable span of the text view. It checks that a
     * UserGuideWebActivity was started and returns that intent's type extra, or -1 if the extra is
     * absent.
     */
    private int openLink(AuthenticationActivity auth, int textId, int index) {
        TextView tv = auth.findViewById(textId);
        Spanned text = (Spanned) tv.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        spans[index].onClick(tv);
        Intent intent = shadowOf(auth).getNextStartedActivity();
        assertEquals(UserGuideWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("type", -1);
    }
}
