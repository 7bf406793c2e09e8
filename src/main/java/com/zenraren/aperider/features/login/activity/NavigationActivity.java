/*
 * Landing screen with two buttons: one opens the main map screen without logging in, the other
 * opens LoginActivity. Either way this screen finishes, so Back does not return to it.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.view.View;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;

/**
 * @类描述： 首页的点击界面
 */
public class NavigationActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.navigation_activity;
    }

    @Override
    protected boolean isTopBarVisible() {
        // Turns off the base top bar for this screen; initView also hides the base title view.
        return false;
    }

    @Override
    protected void initView() {
        findViewById(R.id.base_title_view).setVisibility(View.GONE);
        findViewById(R.id.navigation_btom_one_bt).setOnClickListener(this);
        findViewById(R.id.navigation_btom_two_bt).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_btom_one_bt:
                //在不登录的情况下进入主界面
                Intent intent1 = new Intent(NavigationActivity.this, MainActivity.class);
                startActivity(intent1);
                // finish() drops this landing screen from the back stack once the guest path is
                // taken.
                finish();
                break;

            case R.id.navigation_btom_two_bt://登录
                Intent intentTwo = new Intent(NavigationActivity.this, LoginActivity.class);
                startActivity(intentTwo);
                // Same as the guest path, finish() means backing out of login does not return
                // here.
                finish();
                break;
        }
    }

}
