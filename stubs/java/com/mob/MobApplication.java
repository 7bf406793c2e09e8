// Stand-in for Mob's MobApplication (not served): an Application that MobSDK.getContext() gives back.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobSDK.init(this);
    }
}
