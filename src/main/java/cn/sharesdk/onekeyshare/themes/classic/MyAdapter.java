/*
 * Extends the authorization adapter so that, when created, it runs the base setup and then calls
 * hideShareSDKLogo.
 */
package cn.sharesdk.onekeyshare.themes.classic;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAdapter extends AuthorizeAdapter {
	@Override
	public void onCreate() {
		super.onCreate();
		hideShareSDKLogo();
	}
}
