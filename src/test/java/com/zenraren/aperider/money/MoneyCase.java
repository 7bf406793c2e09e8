package com.zenraren.aperider.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenraren.aperider.ServerTest;
import com.zenraren.stubserver.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the money tests: open a screen as the app does, read its dialogs. */
abstract class MoneyCase extends ServerTest {

    /** Signs a new rider in and gives the server's account. */
    State.Account rider(String phone) {
        signIn(phone);
        return server.state().account(phone);
    }

    /** A rider whose deposit is paid (authStatus 3). */
    State.Account paidRider(String phone) {
        State.Account a = rider(phone);
        a.depositPaid = true;
        a.authStatus = 3;
        return a;
    }

    /** The account with the personal details that the information page shows. */
    State.Account withDetails(State.Account a) {
        a.firstName = "Ana";
        a.lastName = "Pop";
        a.email = "ana@example.com";
        a.address = "Strada 1";
        a.cityId = "1";
        a.cityName = "Bucharest";
        return a;
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Message of the latest dialog that is showing, or null. */
    String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing()) {
            return null;
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    void clickDialog(int which) {
        clickDialog((AlertDialog) ShadowDialog.getLatestDialog(), which);
    }

    void clickDialog(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog with this message (not the latest one necessarily), or null. */
    AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && !(d instanceof ProgressDialog) && m != null && message.equals(m.getText().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** As waitUntil, but lets looper time pass too, so that layouts and animations run. */
    void until(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits until no request spinner (RequestDialog) is showing. */
    void settle() {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    String nextClass(Activity a) {
        Intent i = nextStarted(a);
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }
}
