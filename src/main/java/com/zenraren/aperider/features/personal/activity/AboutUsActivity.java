/*
 * Shows the about screen: the base title bar gets the set_item2 text, the name label gets the app
 * name, and the version label gets the about_version string formatted with the build's version
 * name as its one argument.
 */
package com.zenraren.aperider.features.personal.activity;

import android.widget.TextView;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.set_item2));
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
