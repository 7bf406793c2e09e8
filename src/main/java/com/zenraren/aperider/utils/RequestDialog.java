/*
 * Keeps at most one ProgressDialog per Activity in a static WeakHashMap. The dialog is created on
 * the first show and dropped from the map on dismiss.
 */
package com.zenraren.aperider.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.zenraren.aperider.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络请求时的加载框，每个 Activity 一个；重复 show / 未 show 就 dismiss 都不出错
 */
public class RequestDialog {
    private static final Map<Activity, ProgressDialog> dialogs = new WeakHashMap<>();

    public static void show(Activity activity) {
        // Showing a dialog on a finishing or destroyed Activity throws a window-token error, so
        // those calls do nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ProgressDialog dialog = dialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.request_loading));
            dialog.setCanceledOnTouchOutside(false);
            dialogs.put(activity, dialog);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        if (activity == null) {
            return;
        }
        // Removes the entry even when the dialog was not showing, so the next show builds a fresh
        // one. The dismiss call itself is skipped on a destroyed Activity.
        ProgressDialog dialog = dialogs.remove(activity);
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }
}
