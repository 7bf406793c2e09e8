/*
 * Shows an invite screen whose button shares a screenshot of the app through the OnekeyShare
 * panel. When the "isRegister" extra is true, a skip control is also shown that opens MainActivity
 * and finishes this screen. init stores the flag and initView reads it to set the skip visibility,
 * so init has to run before initView. myShot grabs the window's drawing cache and crops off the
 * status bar and a 55dp band below it. The cropped bitmap is saved through CommonUtils, and the
 * returned path becomes the share image.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.utils.CommonUtils;

public class InviteFriendsActivity extends BaseActivity {
    private static final String TAG = "InviteFriendsActivity";
    /**
     * Defaults to false, so the skip control stays hidden unless the launching intent sets the
     * extra.
     */
    private boolean isRegister = false;
    private TextView skip;

    @Override
    protected void init() {
        Intent intent  = getIntent();
        isRegister = intent.getBooleanExtra("isRegister", false);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_invite_friends;
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_invite_friends).setOnClickListener(this);
        skip = findViewById(R.id.invite_friends_skip);
        skip.setOnClickListener(this);
        if (isRegister) {
            skip.setVisibility(View.VISIBLE);
        }else {
            skip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.invite_friends_skip:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.btn_invite_friends:
                // Passing null leaves the platform unset, so OnekeyShare opens its platform list.
                showShare(null);
                break;
            default:
                break;
        }
    }

    /**
     * 分享功能的具体实现
     *
     * @param platform 指定分享到哪个平台，输入null会出分享列表
     */
    private void showShare(String platform) {
        final OnekeyShare oks = new OnekeyShare();
        //指定分享的平台，如果为空，还是会调用九宫格的平台列表界面
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 关闭SSO授权
        oks.disableSSOWhenAuthorize();
        oks.setText("");
        //保存应用截屏作为分享图片
        oks.setImagePath(CommonUtils.saveImageToGallery(this, myShot()));
        //进入分享页面
        oks.show(this);
    }

    /**
     * APP截屏
     */
    private Bitmap myShot() {
        // 获取windows中最顶层的view
        View view = getWindow().getDecorView();
        // The cache is built before the crop at the end reads getDrawingCache.
        view.buildDrawingCache();
        // 获取状态栏高度
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        // The visible display frame starts below the status bar, so its top edge equals the status
        // bar height.
        int statusBarHeights = rect.top;
        Display display = getWindowManager().getDefaultDisplay();
        // 获取屏幕宽和高
        int widths = display.getWidth();
        // Example: a 1080x1920 display, a status bar of 72px and density 3 give dip2px(55)=165.
        // The crop then starts at y=237 and is 1920-72-165=1683px tall, covering the full width.
        int heights = display.getHeight();
        // 允许当前窗口保存缓存信息
        view.setDrawingCacheEnabled(true);
        // 去掉状态栏和顶部55dp的标题栏
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0,
                statusBarHeights + dip2px(55), widths, heights - statusBarHeights - dip2px(55));
        // 销毁缓存信息
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 55dp at density
        // 2.75 gives 151.25+0.5=151.75, which becomes 151.
        return (int) (dpValue * scale + 0.5f);
    }
}
