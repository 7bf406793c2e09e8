// Stand-in for ShareSDK's PlatformDb (not served): the signed-in account's data; empty, as the stand-in never signs in.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String userIcon;

    PlatformDb() {
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIcon() {
        return userIcon;
    }

    void clear() {
        userId = null;
        userIcon = null;
    }
}
