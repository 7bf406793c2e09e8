// Stand-in for ShareSDK's AuthorizeAdapter (not served): the hook that customises the sign-in page. The stand-in has
// no such page, so nothing creates adapters; it only keeps what it is told.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
    private boolean logoHidden;

    public void onCreate() {
    }

    public void hideShareSDKLogo() {
        logoHidden = true;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }
}
