// Stand-in for ShareSDK's ShareSDK (not served): initialisation and the sign-in platforms by name.
package cn.sharesdk.framework;

import android.content.Context;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> PLATFORMS = new HashMap<>();

    public static void initSDK(Context context) {
        MobSDK.init(context);
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = PLATFORMS.get(name);
        if (platform == null) {
            platform = new Platform(name);
            PLATFORMS.put(name, platform);
        }
        return platform;
    }
}
