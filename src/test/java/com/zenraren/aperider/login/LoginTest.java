/*
 * Drives the phone-and-password login screen against the test server. Each test starts
 * LoginActivity through the base helpers, types into its fields and clicks, then checks one or
 * more of four outcomes: the screen it opens, the dialog or toast it shows, the server state, and
 * what was left in the "save_name" preferences. The logIn helper starts a fresh screen on every
 * call. A test that calls it twice therefore checks the second screen's message, not the first
 * one's.
 */
package com.zenraren.aperider.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.activity.AuthenticationActivity;
import com.zenraren.aperider.features.login.activity.FindPasswordActivity;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: LoginActivity (phone + password, its links, third-party sign-in through the stand-in). */
public class LoginTest extends LoginTestBase {

    /**
     * Builds a new LoginActivity per call, fills both fields even with empty strings, and clicks
     * login; the caller checks the outcome itself.
     */
    private LoginActivity logIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void returningUserLogsInWithPasswordAndReachesTheMap() {
        server.signIn("700300001");
        // The server keeps the md5 of the plain text, so typing "secret123" matches only if the
        // screen hashes what it sends the same way.
        server.state().account("700300001").password = CommonUtils.md5("secret123");
        server.state().account("700300001").admin = true;
        // A copy-on-write list, because the interceptor adds from the HTTP client's threads while
        // the test reads the list on its own thread.
        List<String> urls = new CopyOnWriteArrayList<>();
        Interceptor seen = chain -> {
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        };
        // Put on the shared RetrofitHttp client so every request of this login is seen; the
        // finally block takes it off again so later tests don't inherit it.
        RetrofitHttp.client.addNetworkInterceptor(seen);
        LoginActivity login;
        try {
            login = logIn("700300001", "secret123");
            nextStarted(login, MainActivity.class);
        } finally {
            RetrofitHttp.client.networkInterceptors().remove(seen);
        }
        // The login request must hit the app/login path, and the word password must never appear
        // in any requested URL.
        assertTrue(urls.toString(), urls.stream().anyMatch(u -> u.contains("app/login")));
        assertFalse(urls.toString(), urls.stream().anyMatch(u -> u.contains("password")));
        assertTrue(login.isFinishing());
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("save_name", Context.MODE_PRIVATE);
        // The saved token must be one the server issued for this very phone, since tokens maps
        // each token to its phone number.
        assertEquals("700300001", server.state().tokens.get(sp.getString("token", null)));
        assertEquals("700300001", sp.getString("phone", null));
        assertTrue(sp.getBoolean("sp_is_admin", false));  // read by the map, written only here
        // Only the phone, token and admin flag are kept locally; the password itself is never
        // saved.
        assertFalse(sp.contains("password"));
    }

    @Test
    public void wrongPasswordAndUnknownPhoneAreToldApart() {
        server.signIn("700300002");
        server.state().account("700300002").password = CommonUtils.md5("secret123");
        LoginActivity login = logIn("700300002", "wrong-one");
        // After the wrong password the dialog shows and nothing was started; the second screen,
        // with an unregistered phone, must give the other message.
        waitForDialog(str(R.string.password_incorrect));
        assertNull(shadowOf(login).getNextStartedActivity());
        logIn("700300099", "secret123");
        waitForDialog(str(R.string.phone_not_exist));
    }

    @Test
    public void emptyOrNonNumericPhoneIsRefused() {
        // Each refusal is a toast read right after its click: empty phone, then empty password,
        // then a phone containing a dash.
        logIn("", "secret123");
        assertEquals(str(R.string.not_null), toast());
        logIn("700300003", "");
        assertEquals(str(R.string.not_null), toast());
        logIn("7003-3", "secret123");
        assertEquals(str(R.string.phone_incorrectness), toast());
    }

    @Test
    public void linksOpenSmsSignUpAndPasswordRecovery() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_register_text);
        nextStarted(login, AuthenticationActivity.class);
        click(login, R.id.login_forget_text);
        nextStarted(login, FindPasswordActivity.class);
        // Both links leave the login screen open, unlike a successful login, which finishes it.
        assertFalse(login.isFinishing());
    }

    @Test
    public void thirdPartySignInIsNotAvailableAndSaysSo() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_facebook);
        // The Facebook button only shows an error dialog and starts no screen.
        waitForDialog(str(R.string.third_login_error));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
