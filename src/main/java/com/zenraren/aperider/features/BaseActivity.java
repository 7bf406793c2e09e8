/*
 * Base class for screens: it wraps each subclass layout in a shared frame with a title bar and a
 * loading overlay, binds the views with ButterKnife, and tracks whether the screen is between
 * onStart and onStop. Subclasses supply getContentViewId and can override init, initView and
 * isTopBarVisible, which run in that order during onCreate. Each instance registers itself in
 * CommonUtils and listens for the "google_push_broadcast" action. When that action arrives and a
 * token is stored, it shows a remote-login dialog; otherwise it cancels notification 3. Both the
 * registration and the receiver are undone in onDestroy.
 */
package com.zenraren.aperider.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.DataStatus;

/**
 * The left title area closes the screen. The right area gets this class as its click listener, and
 * subclasses handle it by overriding onClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.title_left_image) protected ImageView baseLeftImg;
    @BindView(R.id.title_right_image) protected ImageView baseRightImg;
    @BindView(R.id.title_center_image) protected ImageView baseLogo;
    @BindView(R.id.title_left_layout)
    protected RelativeLayout baseLeftLayout;
    @BindView(R.id.title_center_text) protected TextView baseTitleText;
    @BindView(R.id.title_right_layout)
    protected RelativeLayout baseRightLayout;
    @BindView(R.id.rlLoadingView)
    protected RelativeLayout rlLoadingView;

    protected SharedPreferences sp;
    protected SharedPreferences shared;

    /**
     * Registered in initBroad during onCreate and unregistered in onDestroy, so the two calls stay
     * paired for the whole life of the Activity.
     */
    private PushBroad pushBroad = null;

    /**
     * True from onStart until onStop, so it stays true while the screen is visible but paused.
     */
    private boolean isRunning = false; // Activity是否在onStart,onResume等状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将每个activity添加进数组
        CommonUtils.add(this);
        // init runs before any layout is set, so subclasses can prepare data there but must not
        // touch views. initView runs later, after binding.
        init();
        setContentView(R.layout.base_activity);
        // The subclass layout goes into the frame's base_content_view. The top bar's visibility is
        // set only after the frame exists, because showTopBar finds its view inside it.
        setMainContentView(getContentViewId());
        showTopBar();
        //默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void setMainContentView(int layoutId) {
        // Both preference files are opened before initView, so subclasses can read them there and
        // in any later callback.
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        shared = getSharedPreferences("save_login", Context.MODE_PRIVATE);

        final LinearLayout contentView = (LinearLayout) findViewById(R.id.base_content_view);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are dropped. The view is then
        // added with explicit MATCH_PARENT width and height to fill the content area.
        View layout = mInflater.inflate(layoutId, null);
        contentView.addView(layout ,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        //绑定butterknife框架
        ButterKnife.bind(this);
        baseLeftLayout.setOnClickListener(this);
        baseRightLayout.setOnClickListener(this);
        initView();
        // The receiver is registered only after initView returns, so subclass setup runs first.
        initBroad();
    }

    @Override
    public void onClick(View v) {
        // A subclass that overrides onClick should call super for the title_left_layout id, or the
        // back behaviour is lost.
        switch (v.getId()) {
            case R.id.title_left_layout:
                finish();
                break;
            default:

                break;

        }
    }

    private void showTopBar() {
        // The title bar is either shown or fully removed (GONE), so the content moves up when the
        // bar is hidden.
        findViewById(R.id.base_title_view).setVisibility(isTopBarVisible() ? View.VISIBLE : View.GONE);
    }

    protected boolean isTopBarVisible() {
        return true;
    }

    protected void init() {
    }

    protected void initView() {
    }

    protected abstract int getContentViewId();

    /**
     * Activity是否在onStart,onResume等状态
     * @return
     */
    public boolean isRunning(){
        return isRunning;
    }


    /**
     * LOADING shows the overlay, and ERROR and SUCCESS both hide it. Passing a null status throws
     * a NullPointerException at the enum switch.
     */
    public void setDialogForStatus(DataStatus status) {
        switch (status) {
            case LOADING:
                rlLoadingView.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                rlLoadingView.setVisibility(View.GONE);
                break;
            case SUCCESS:
                rlLoadingView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The given context only builds the Intent. The launch always goes through this Activity's
     * startActivity.
     */
    public void startPayUWebActivity(String payUWebParam, Context context) {
        Intent i = new Intent(context, PayUWebActivity.class);
        i.putExtra(PayUWebActivity.PAYU_PARAM_KEY, payUWebParam);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initBroad. The instance is then removed from the
        // CommonUtils list.
        unregisterReceiver(pushBroad);
        //从链表删除
        CommonUtils.remove(this);
    }

    private void initBroad() {
        IntentFilter filter = new IntentFilter();
        // Only this one custom action is listened for. onReceive checks the action again before
        // acting.
        filter.addAction("google_push_broadcast");
        pushBroad = new PushBroad();
        registerPrivateReceiver(pushBroad, filter);
    }

    /** Registers a receiver of the app's own broadcasts, which other apps can't reach (API 33 and later). */
    protected void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 (API 33) and later RECEIVER_NOT_EXPORTED keeps other apps from sending to
        // this receiver. Older versions use the two-argument call, which takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private class PushBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("google_push_broadcast".equals(intent.getAction())) {
                // 推送消息
                String token = sp.getString("token", "null");
                if ("null".equals(token) || TextUtils.isEmpty(token)) {
                    // 未登录  取消通知
                    CommonUtils.getNotificationManager(BaseActivity.this).cancel(3);
                    return;
                }
                //弹出提示框
                CommonUtils.remoteLoginDialog(BaseActivity.this);
           }
        }
    }


}
