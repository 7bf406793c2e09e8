/*
 * Splash screen that goes full screen, initializes ShareSDK, and after a delay routes the user by
 * the stored token. A missing, empty or "null" token leads to NavigationActivity, and any other
 * token leads to MainActivity. Without a network only the network dialog is shown and nothing is
 * scheduled. onDestroy clears the handler so a splash closed early does not launch the next
 * screen.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.utils.CommonUtils;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "---WelcomeActivity---";
    /**
     * Delay in milliseconds before leaving the splash, here 3 seconds.
     */
    public static final int DELAY_MILLIS = 3000;

    /**
     * Created during construction on the main thread, so its runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void init() {
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShareSDK.initSDK(this);
    }


    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void initView() {
        findViewById(R.id.base_title_view).setVisibility(View.GONE);
        //网络判断
        if (!CommonUtils.isNetwork(this)) {
            CommonUtils.networkDialog(this, true);
        } else {
            // 获取登录信息
            getSharedPreferences("save_login", MODE_PRIVATE);
            final String token = sp.getString("token", "null");
            // Both the "null" default from sp.getString and an empty string count as logged out.
            if ("null".equals(token) || TextUtils.isEmpty(token)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, NavigationActivity.class));
                        WelcomeActivity.this.finish();
                    }
                }, DELAY_MILLIS);

            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        WelcomeActivity.this.finish();
                    }
                }, DELAY_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable, so neither delayed startActivity fires
        // after the splash is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
