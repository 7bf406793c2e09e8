/*
 * Checks a phone number by SMS code and, on success, opens ResetActivity with a token from the
 * server. Tapping the code button checks the number, sends the SMS request and starts a 60-second
 * countdown. A Timer thread produces the ticks and the Handler applies them to the button on the
 * main thread. sendVerificationCode fills the phone and regions fields before getVerificationCode
 * reads them, and onClick fills phone and code before submitData sends them. The area code label
 * can be replaced by a value picked in AreaCodeActivity.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.Bean.RegionsBean;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.utils.AESUtil;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FindPasswordActivity extends BaseActivity {
    private static final String TAG = "FindPasswordActivity";
    /**
     * Replaced each time a code is requested, so only the newest schedule drives the countdown.
     */
    private Timer timer;
    /**
     * Seconds left in the countdown; the timer thread decrements it and sendVerificationCode
     * resets it to 60.
     */
    private int count;
    /**
     * Snapshots taken from the views when a button is pressed; the request methods read these
     * fields, not the views.
     */
    private String phone, regions;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int AREA_CODE_REQUEST = 104;
    private TextView areaCode, codeBtn;
    private EditText phoneEt, codeEt;
    /**
     * SMS code snapshot taken in onClick just before submitData.
     */
    private String code;
    /**
     * Created in a field initializer, so it binds to the main thread's looper and can touch views
     * for the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ends the countdown by stopping the timer and restoring the send label;
                // getVerificationCode also sends this to cut the countdown short.
                case 0:
                    timer.cancel();
                    codeBtn.setText(FindPasswordActivity.this.getResources().getString(R.string.send_sms));
                    codeBtn.setEnabled(true);
                    break;
                case 1:
                    // Shadows the field: it is the value the timer task boxed when it posted, so
                    // the label shows that tick even if the field has moved on.
                    int count = (int) msg.obj;
                    codeBtn.setText(count + "s");
                    codeBtn.setEnabled(false);
                    break;
            }
        }
    };

    @Override
    protected void initView() {
        baseTitleText.setText(R.string.title_activity_find_password);
        phoneEt = (EditText) findViewById(R.id.find_et_phone);
        codeBtn = (TextView) findViewById(R.id.find_btn_code);
        codeEt = (EditText) findViewById(R.id.find_et_code);
        findViewById(R.id.find_btn_next).setOnClickListener(this);
        codeBtn.setOnClickListener(this);
        // Starts disabled; the watcher below enables it once the phone field has text.
        codeBtn.setEnabled(false);

        areaCode = findViewById(R.id.area_code_text);
        findViewById(R.id.area_layout).setOnClickListener(this);

        phoneEt.addTextChangedListener(new TextWatcher() {
            CharSequence currentText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Kept for afterTextChanged, which runs after onTextChanged for the same edit.
                currentText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "1" gives length 1, so the button is enabled with the skip
                // selector; deleting back to "" disables it with the code_btn_color background.
                if (currentText.length() > 0) {
                    codeBtn.setEnabled(true);
                    codeBtn.setBackground(ContextCompat.getDrawable(FindPasswordActivity.this, R.drawable.selector_btn_skip));
                    codeBtn.setTextColor(ContextCompat.getColor(FindPasswordActivity.this, R.color.white));

                } else {
                    codeBtn.setEnabled(false);
                    codeBtn.setBackground(ContextCompat.getDrawable(FindPasswordActivity.this, R.color.code_btn_color));
                    codeBtn.setTextColor(ContextCompat.getColor(FindPasswordActivity.this, R.color.white));
                }
            }
        });
    }


    /**
     * 发送短信
     */
    private void sendVerificationCode() {
        // regions is whatever the area code label shows, either from the layout or from
        // onActivityResult.
        phone = phoneEt.getText().toString().trim();
        regions = areaCode.getText().toString().trim();
        // The empty check comes first, so blank input gets not_null rather than
        // phone_incorrectness.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
        } else if (!CommonUtils.isNumber(phone)) {
            Toast.makeText(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
        } else {
            // The request goes out before the countdown starts, and the countdown runs whatever
            // the network outcome unless a reply stops it.
            getVerificationCode();
            // First run at 0 ms, then every 1000 ms: ticks post 60, 59, down to 1, and the 61st
            // tick, about 60 s later, sees 0 and sends message 0.
            count = 60;
            // Cancels any earlier schedule so two tasks never decrement count at once.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (count == 0) {
                        handler.sendEmptyMessage(0);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        message.obj = count;
                        message.sendToTarget();
                    }
                    // Decrementing after posting makes the first tick show 60s.
                    count--;
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        // Lets BaseActivity handle its own clicks before the ones below.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.find_btn_next:
                // Same checks as for the code button, plus the code must be non-empty and numeric;
                // the first failing check shows its toast and nothing is sent.
                phone = phoneEt.getText().toString().trim();
                code = codeEt.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    Toast.makeText(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(phone)) {
                    Toast.makeText(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(code)) {
                    Toast.makeText(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.code_is_not_correct), Toast.LENGTH_LONG).show();
                } else {
                    submitData();
                }
                break;
            case R.id.find_btn_code:
                this.sendVerificationCode();
                break;
            case R.id.area_layout:
                // The picked region comes back through onActivityResult.
                Intent intent = new Intent(this, AreaCodeActivity.class);
                startActivityForResult(intent, AREA_CODE_REQUEST);
                break;
        }
    }

    private void submitData() {
        // Dismissed in both callbacks below, so it closes on a reply or a network failure.
        RequestDialog.show(FindPasswordActivity.this);
        Map<String, String> map = new HashMap<>();
        // Fixed request fields are sent as is, alongside the phone and code snapshots.
        map.put("industryType", "9");
        map.put("requestType", "10004");
        map.put("phone", phone);
        map.put("code", code);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        LoginService loginService = retrofit.create(LoginService.class);
        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views.
        Call<JSONObject> call = loginService.login(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(FindPasswordActivity.this);
                JSONObject jsonObject = response.body();
                // Retrofit gives a null body when the response is not successful or has no body;
                // both show the generic error.
                if (jsonObject == null) {
                    CommonUtils.hintDialog(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.default_error_message));
                    return;
                }
                try {
                    // Local code shadows the field: 200 moves on, 204 and 202 show their own
                    // messages, and any other value goes to CommonUtils.onFailure.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // The token in data is passed to ResetActivity together with the phone
                        // snapshot.
                        String token = jsonObject.getString("data");
                        Intent intent = new Intent(FindPasswordActivity.this, ResetActivity.class);
                        intent.putExtra("token", token);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                        // Finishing removes this screen, so going back from ResetActivity skips
                        // it.
                        finish();
                    } else if (code == 204) {
                        CommonUtils.hintDialog(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.invalid_code));
                    } else if (code == 202) {
                        CommonUtils.hintDialog(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.phone_not_exist));
                    } else {
                        CommonUtils.onFailure(FindPasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(FindPasswordActivity.this);
                CommonUtils.serviceError(FindPasswordActivity.this, t);
            }
        });
    }

    private void getVerificationCode() {
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "9");
        map.put("requestType", "50002");
        // The phone is AES-encrypted with AESUtil, and the area code is sent as phoneCode.
        map.put("phone", AESUtil.aesEncrypt(phone, "AES_KEY_16_CHARS"));
        map.put("phoneCode", regions);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        LoginService loginService = retrofit.create(LoginService.class);
        Call<JSONObject> call = loginService.getVerificationCode(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // No progress dialog here; the countdown is the only feedback while waiting.
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    CommonUtils.hintDialog(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.default_error_message));
                } else {
                    int code = 0;
                    try {
                        code = jsonObject.getInt("code");
                        if (code == 200) {
                            String data = jsonObject.getString("data");
                            // Success needs code 200 and data exactly "1"; any other data sends
                            // message 0, stopping the countdown and re-enabling the button.
                            if ("1".equals(data)) {
                                Log.i(TAG, "=========获取验证码成功ok");
                            } else {
                                handler.sendEmptyMessage(0);
                                CommonUtils.hintDialog(FindPasswordActivity.this, FindPasswordActivity.this.getResources().getString(R.string.fail_to_get));
                            }
                        } else if (code == 205) {
                            CommonUtils.hintDialog(FindPasswordActivity.this, getString(R.string.max_message_count));
                        } else {
                            CommonUtils.onFailure(FindPasswordActivity.this, code, TAG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
                // A network failure only reports the error; the countdown keeps running.
                CommonUtils.serviceError(FindPasswordActivity.this, t);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks must pass; a cancelled picker or a null intent leaves the label
        // unchanged.
        if (requestCode == AREA_CODE_REQUEST && resultCode == AreaCodeActivity.AREA_CODE_RESULT && data != null) {
            RegionsBean regionsBean = (RegionsBean) data.getSerializableExtra("regionsBean");
            // The label takes the chosen region's phone code, which sendVerificationCode later
            // reads into regions.
            areaCode.setText(regionsBean.getPhone_code());
        }
    }

    @Override
    protected int getContentViewId() {
        // Layout holding each view ID looked up in initView.
        return R.layout.find_password_activity;
    }

}
