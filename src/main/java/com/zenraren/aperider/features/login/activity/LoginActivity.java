/*
 * Signs a user in with phone and password, and links to SMS registration, password recovery and
 * Facebook sign-in. login() posts the phone and the hashed password through Retrofit. On code 200
 * the data object is parsed into a LoginBean and stored in the shared preferences sp by saveToSp;
 * MainActivity is then opened and this screen finishes. Facebook sign-in goes through ShareSDK,
 * whose callbacks post UI work to the main thread and hand the third-party id to
 * AuthenticationActivity. A receiver registered in init and removed in onDestroy refills the
 * fields after a password reset.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.Bean.LoginBean;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * @类描述： 手机号+密码登录；短信注册/登录、找回密码、第三方登录的入口
 */
public class LoginActivity extends BaseActivity implements PlatformActionListener {
    /**
     * Used as the log tag and passed to CommonUtils.onFailure.
     */
    private static final String TAG = "---LoginActivity---";
    private EditText etPhone, etPassword;
    /**
     * Captured on each login click. saveToSp reuses phone, so it must be set before login() runs.
     */
    private String phone, password;
    /**
     * Registered in init and unregistered in onDestroy; the two calls must stay paired.
     */
    private ResetBroad resetBroad = null;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void init() {
        //找回密码成功后回填手机号和密码
        IntentFilter filter = new IntentFilter();
        filter.addAction("reset_password_success");
        resetBroad = new ResetBroad();
        registerPrivateReceiver(resetBroad, filter);
    }

    @Override
    protected void initView() {
        // This screen shows the logo in place of a title.
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);
        etPhone = findViewById(R.id.et_login_phone);
        etPassword = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.login_register_text).setOnClickListener(this);
        findViewById(R.id.login_forget_text).setOnClickListener(this);
        findViewById(R.id.login_facebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_login:
                phone = etPhone.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                // Both fields were trimmed above, so input made only of spaces counts as empty.
                // The empty check runs before CommonUtils.isNumber.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
                    Toast.makeText(this, getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(phone)) {
                    Toast.makeText(this, getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
                break;
            case R.id.login_register_text://短信注册/登录
                startActivity(new Intent(this, AuthenticationActivity.class));
                break;
            case R.id.login_forget_text://找回密码
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
            case R.id.login_facebook://第三方登录
                // ShareSDK reports the outcome to this activity through onComplete, onError or
                // onCancel.
                Platform platform = ShareSDK.getPlatform("Facebook");
                platform.setPlatformActionListener(this);
                platform.showUser(null);
                break;
        }
    }

    private void login() {
        // Both onResponse and onFailure dismiss this dialog before doing anything else.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "9");
        map.put("requestType", "10001");
        map.put("phone", phone);
        // The password is passed through CommonUtils.md5 and is not sent as typed.
        map.put("password", CommonUtils.md5(password));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class)
                .login(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(LoginActivity.this);
                        JSONObject object = response.body();
                        // Retrofit gives a null body for non-2xx responses; that case shows the
                        // default error.
                        if (object == null) {
                            CommonUtils.hintDialog(LoginActivity.this, getString(R.string.default_error_message));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            // 200 signs the user in, 202 and 204 get their own messages, and any
                            // other code goes to CommonUtils.onFailure.
                            if (code == 200) {
                                Gson gson = new GsonBuilder().create();
                                // The data object is turned back into text so that Gson can map it
                                // onto LoginBean.
                                LoginBean bean = gson.fromJson(object.getJSONObject("data").toString(), LoginBean.class);
                                // Session data is saved before MainActivity starts, and finish
                                // removes the login screen from the back stack.
                                saveToSp(bean);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            } else if (code == 202) {
                                CommonUtils.hintDialog(LoginActivity.this, getString(R.string.phone_not_exist));
                            } else if (code == 204) {
                                CommonUtils.hintDialog(LoginActivity.this, getString(R.string.password_incorrect));
                            } else {
                                CommonUtils.onFailure(LoginActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed. The dialog is already closed, so
                            // the screen stays usable.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(LoginActivity.this);
                        CommonUtils.serviceError(LoginActivity.this, t);
                    }
                });
    }

    private void saveToSp(LoginBean bean) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uId", bean.getuId());
        editor.putString("phone", phone);
        editor.putString("nickName", bean.getNickName());
        editor.putString("industryId", bean.getIndustryId());
        editor.putString("token", bean.getToken());
        editor.putString("authStatus", bean.getAuthStatus());
        // Only the phone is kept; any stored password is dropped.
        editor.remove("password");
        // Only the string "1" marks an admin; null or any other value stores false.
        editor.putBoolean("sp_is_admin", "1".equals(bean.getIsAdmin()));
        // commit writes synchronously, so the values are in place before MainActivity is started.
        editor.commit();
    }

    @Override
    public void onComplete(final Platform platform, int action, HashMap<String, Object> hashMap) {
        // The UI work is posted to the main thread, because the code does not assume this callback
        // runs on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //保存第三方头像，短信验证时绑定第三方账号
                sp.edit().putString("sp_third_head_url", platform.getDb().getUserIcon()).commit();
                Intent intent = new Intent(LoginActivity.this, AuthenticationActivity.class);
                // thirdId carries the platform's user id.
                intent.putExtra("thirdId", platform.getDb().getUserId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Log.i(TAG, "onError: 第三方登录失败 " + throwable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.hintDialog(LoginActivity.this, getString(R.string.third_login_error));
            }
        });
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Cancelling only logs; no dialog is shown.
        Log.i(TAG, "onCancel: 取消第三方登录");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in init.
        unregisterReceiver(resetBroad);
    }

    private class ResetBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one.
            if ("reset_password_success".equals(intent.getAction())) {
                // Only fills in the fields; the user still taps login to sign in.
                etPhone.setText(intent.getStringExtra("phone"));
                etPassword.setText(intent.getStringExtra("password"));
            }
        }
    }
}
