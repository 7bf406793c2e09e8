// Stand-in for Crashlytics (crash-reporting service, not served): keeps its core; log() writes to logcat only.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    /**
     * Writes to logcat only, unlike Crashlytics, which also keeps the message for the next crash
     * report.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
