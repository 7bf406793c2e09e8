/*
 * Application subclass that sets up process-wide services when the app starts: it turns on crash
 * reporting, resets two app-wide flags and, on Android 8.0 or later, registers the "use" and
 * "push" notification channels. MultiDex is installed in attachBaseContext, which the platform
 * calls before onCreate. The public mac, dateTime, flag and mBLEService fields are state held on
 * the single Application instance for other parts of the app to read and write.
 */
package com.zenraren.aperider;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mob.MobApplication;
import com.zenraren.aperider.utils.bluetooth.BLEService;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends MobApplication{


    public String  mac,   dateTime;
    public boolean isShowAdvertising = true; //开屏广告
    public boolean isUpdateVersions = true; //是否更新版本

    public BLEService mBLEService = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is disabled only when BuildConfig.DEBUG is true; with DEBUG false it
        // stays on.
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(BuildConfig.DEBUG)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // Both flags are set to true on every process start, whatever they were changed to during
        // an earlier run.
        isUpdateVersions = true;
        isShowAdvertising = true;

        //通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted to a channel id on Android 8.0 or later are not shown unless a
            // channel with that id exists, so both ids are registered before anything posts.
            // Creating a channel again with the same id does not make a duplicate.
            createNotificationChannel("use", "use", NotificationManager.IMPORTANCE_DEFAULT);
            createNotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }
    ////////////android 8.0通知栏适配////////////////////////////////////////////////////////////////////////////////////////////////////////
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before onCreate, so classes in the secondary dex files
        // can be loaded once app code starts.
        super.attachBaseContext(base);
        //用MultiDex拆包安装
        MultiDex.install(this);
    }


}
