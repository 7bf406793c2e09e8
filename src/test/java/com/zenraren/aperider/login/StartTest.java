/*
 * Covers the first two screens. WelcomeActivity waits on the main looper, then routes by whether a
 * token is saved; NavigationActivity's two buttons open the map or the login screen. Time is moved
 * by idling Robolectric's main looper, which lets the splash delay be checked exactly at its edge.
 */
package com.zenraren.aperider.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.activity.LoginActivity;
import com.zenraren.aperider.features.login.activity.NavigationActivity;
import com.zenraren.aperider.features.login.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the splash routes by the saved token; the navigation screen opens the map or the login. */
public class StartTest extends LoginTestBase {

    @Test
    public void splashWithoutTokenGoesToNavigationAfterThreeSeconds() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        // 2900 ms and then 100 more: nothing is started just before 3 s, and NavigationActivity is
        // started at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        nextStarted(welcome, NavigationActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void splashWithTokenGoesToMap() {
        // The token saved by signIn sends the splash to the map instead of the navigation screen.
        signIn("700100001");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        nextStarted(welcome, MainActivity.class);
    }

    @Test
    public void splashWithoutNetworkShowsTheNetworkDialogAndStays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog is already showing once setup returns, and 5 s of
        // idling still starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals(str(R.string.network_not_available), dialogMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(welcome).peekNextStartedActivity());
    }

    @Test
    public void navigationOpensMapWithoutLoginOrTheLoginScreen() {
        NavigationActivity nav = start(NavigationActivity.class);
        click(nav, R.id.navigation_btom_one_bt);
        nextStarted(nav, MainActivity.class);
        assertTrue(nav.isFinishing());

        // A fresh navigation screen is built for the second button, since the first one has
        // finished.
        nav = start(NavigationActivity.class);
        click(nav, R.id.navigation_btom_two_bt);
        nextStarted(nav, LoginActivity.class);
        assertTrue(nav.isFinishing());
    }
}
