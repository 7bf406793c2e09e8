/*
 * Drives one launch under Robolectric: the package manager's launch intent names the first
 * Activity, which is built through setup and dumped; then the main looper's clock is moved on so
 * delayed posts fire, and the Activity it started, if any, is built and dumped the same way. print
 * and collect walk the decor view depth first and append the text of every shown, non-empty
 * TextView.
 */
package com.zenraren.aperider;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动命令（README）：像用户点开图标一样启动 app —— 清单里的启动 Activity，经由 MyApplication，
 * 闪屏走完 3 秒后打印落到的界面（Activity 和可见文字）。-Dphone=… 时先以该手机号登录。
 * 不在测试套件里（名字不以 Test 结尾），只由 README 的命令运行。
 */
public class AppStart extends ServerTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String phone = System.getProperty("phone");
        if (phone != null && !phone.isEmpty()) {
            signIn(phone);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(splash);
        // idleFor advances the looper's clock by 3000 ms, running everything posted within that
        // delay without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Robolectric only records the started intent; nothing runs the next screen until it is
        // built below.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("stays on " + splash.getClass().getSimpleName());
            return;
        }
        Activity landed = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // With a condition that is already true, waitUntil idles the main looper once, so work
        // posted during setup is handled before the screen is printed.
        waitUntil(() -> true);
        print(landed);
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
