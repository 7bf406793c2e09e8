/*
 * Phone-number sign-in screen: the user picks a region code through AreaCodeActivity, requests an
 * SMS code, enters it, ticks every agreement box and logs in. A Timer counts 60 seconds by posting
 * messages to a main-thread Handler, which updates the send button. The same Handler receives
 * message 2 after a successful login. When a thirdId extra was passed in, login sends it and the
 * stored head image URL is uploaded before going on. handlerResult stores the session fields in
 * shared preferences and opens either registration info or the main screen. The fields phone,
 * regions and loginBean are written by click handlers and callbacks and read by later requests.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.login.Bean.LoginBean;
import com.zenraren.aperider.features.login.Bean.RegionsBean;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;
import com.zenraren.aperider.utils.AESUtil;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.MyTagHandler;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AuthenticationActivity extends BaseActivity implements MyTagHandler.TagClickCallback {

    private static final String TAG = "---Authentication---";
    private EditText etPhone, etCode;
    private TextView btnCode;
    //创建定时器对象
    private Timer timer;
    /**
     * Seconds left in the countdown. The timer thread decrements it once per tick.
     */
    private int count;
    private String phone;
    private String code;
    private List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Set by the login callback just before message 2 is sent. Both the case 2 branch and
     * updateUserHeadImage read it.
     */
    private LoginBean loginBean = null;
    // 0: countdown finished, 1: countdown tick, 2: login succeeded
    private Handler handler = new Handler() {
        // A no-argument Handler created as a field binds to the main thread's Looper, so these
        // view updates run on the UI thread even when the messages are posted from the Timer
        // thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Stopping the timer here ends the ticks. getVerificationCode also sends
                    // message 0 to reset the button early when the server reports failure.
                    timer.cancel();
                    btnCode.setText(getResources().getString(R.string.send_sms));
                    btnCode.setEnabled(true);
                    break;
                case 1:
                    // The count was boxed into msg.obj by the timer task. This local shadows the
                    // field of the same name.
                    int count = (int) msg.obj;
                    btnCode.setText(count + "s");
                    btnCode.setEnabled(false);
                    break;
                case 2:
                    // With a thirdId, navigation waits for the head image upload, whose success
                    // path calls handlerResult. Without one, it proceeds at once.
                    if (!TextUtils.isEmpty(thirdId)) {
                        updateUserHeadImage();
                    } else {
                        handlerResult(loginBean);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String thirdId;

    @Override
    protected void init() {
        // Null when the extra is absent, which the TextUtils.isEmpty checks treat as no
        // third-party id.
        thirdId = getIntent().getStringExtra("thirdId");
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etCode = (EditText) findViewById(R.id.et_code);
        btnCode = (TextView) findViewById(R.id.btn_code);
        btnCode.setOnClickListener(this);
        // Stays disabled until the phone TextWatcher sees at least one character.
        btnCode.setEnabled(false);
        findViewById(R.id.btn_ride).setOnClickListener(this);
        agreementOne = (TextView) findViewById(R.id.agreement_two_text);
        // The custom tag0 wrapper marks the span that MyTagHandler makes clickable and reports
        // back as tagIndex 0.
        String tagZero = "<tag0>" + getString(R.string.set_item4) + "</tag0>";
        String agreementOne = String.format(getString(R.string.agreement_two), tagZero);
        // The AGREEMENT_ONE constant passed to MyTagHandler comes back as position in tagClick, so
        // taps on the two texts can be told apart. LinkMovementMethod lets the clickable spans
        // receive taps.
        this.agreementOne.setText(Html.fromHtml(agreementOne, null, new MyTagHandler(this, this, AGREEMENT_ONE)));
        this.agreementOne.setClickable(true);
        this.agreementOne.setMovementMethod(LinkMovementMethod.getInstance());
        agreementTwo =  findViewById(R.id.agreement_five_text);
        String tagZero_2 = "<tag0>" + getString(R.string.terms_of_use) + "</tag0>";
        String tagOne = "<tag1>" + getString(R.string.user_agreement) + "</tag1>";
        // This text carries two tags: tag0 wraps the terms of use and tag1 wraps the user
        // agreement.
        String agreementTwo = String.format(getString(R.string.agreement_five), tagZero_2, tagOne);
        this.agreementTwo.setText(Html.fromHtml(agreementTwo, null, new MyTagHandler(this, this, AGREEMENT_TWO)));
        this.agreementTwo.setClickable(true);
        this.agreementTwo.setMovementMethod(LinkMovementMethod.getInstance());
        areaCode = (TextView) findViewById(R.id.area_code_text);
        findViewById(R.id.area_layout).setOnClickListener(this);
        // isCheckedAgreement requires every box in this list to be checked before login is
        // allowed.
        checkBoxes.add((CheckBox) findViewById(R.id.agreement_check_one));
        checkBoxes.add((CheckBox) findViewById(R.id.agreement_check_two));
        checkBoxes.add((CheckBox) findViewById(R.id.agreement_check_four));
        checkBoxes.add((CheckBox) findViewById(R.id.agreement_check_five));
        etPhone.addTextChangedListener(new TextWatcher() {
            CharSequence lastText;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                lastText = s;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // lastText is always set by onTextChanged before afterTextChanged runs. An empty
                // field disables the button and switches its background.
                if (lastText.length() > 0) {
                    btnCode.setEnabled(true);
                    btnCode.setBackground(ContextCompat.getDrawable(AuthenticationActivity.this, R.drawable.selector_btn_skip));
                } else {
                    btnCode.setEnabled(false);
                    btnCode.setBackground(ContextCompat.getDrawable(AuthenticationActivity.this, R.color.code_btn_color));
                }
            }
        });
    }

    private static final int AGREEMENT_ONE = 1;
    private static final int AGREEMENT_TWO = 2;

    @Override
    public void tagClick(View view, int position, int tagIndex) {
        // position picks the agreement text and tagIndex picks the tag within it. Each pair opens
        // UserGuideWebActivity with its own type value.
        if (position == AGREEMENT_ONE) {
            if (tagIndex == 0) {
                skipWebActivity(8);
            }
        } else if (position == AGREEMENT_TWO) {
            if (tagIndex == 0) {
                skipWebActivity(10);
            } else if (tagIndex == 1) {
                skipWebActivity(1);
            }
        }
    }

    private TextView agreementOne;
    private TextView agreementTwo;

    private void skipWebActivity(int type) {
        Intent intent = new Intent(AuthenticationActivity.this, UserGuideWebActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void sendVerificationCode() {
        phone = etPhone.getText().toString().trim();
        // The region code is read from the displayed text, which onActivityResult sets. It is
        // stored in regions for the code request; login reads the displayed text again.
        regions = areaCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
        } else if (!CommonUtils.isNumber(phone)) {
            Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
        } else {
            // The code request and the countdown both start here. The countdown does not wait for
            // the server's answer.
            getVerificationCode();
            count = 60;
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs at once and then every 1000 ms on the Timer's background thread. With count 60,
            // the ticks show "60s" down to "1s", and the 61st tick, at count 0, sends message 0 to
            // stop the timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (count == 0) {
                        handler.sendEmptyMessage(0);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = count;

                        msg.sendToTarget();
                    }
                    // The decrement comes after posting, so each message carries the value before
                    // it is lowered.
                    --count;
                }

            }, 0, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_code:
                sendVerificationCode();
                break;
            case R.id.btn_ride:
                phone = etPhone.getText().toString().trim();
                code = etCode.getText().toString().trim();
                // Checks run in order: empty fields, non-numeric phone, non-numeric code, then the
                // agreements. Only the first failure is shown.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(phone)) {
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(code)) {
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.code_is_not_correct), Toast.LENGTH_LONG).show();
                } else if (isCheckedAgreement()) {
                    login(phone, code);
                } else {
                    Toast.makeText(AuthenticationActivity.this, getString(R.string.agree_agreement), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.area_layout:
                Intent intent = new Intent(AuthenticationActivity.this, AreaCodeActivity.class);
                // The chosen region comes back through onActivityResult under this request code.
                startActivityForResult(intent, AREA_CODE_REQUEST);
                break;
        }
    }

    /**
     * Returns false at the first unchecked box. It returns true only when every box is checked, or
     * when the list is empty.
     */
    private boolean isCheckedAgreement() {
        boolean isChecked = true;
        for (CheckBox checkBox : checkBoxes) {
            if (!checkBox.isChecked()) {
                isChecked = false;
                return isChecked;
            }
        }
        return isChecked;
    }

    private void login(String phone, String code) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "9");
        map.put("requestType", "10002");
        map.put("phone", phone);
        map.put("code", code);
        // The region code shown now, also when the code was requested on an earlier visit.
        map.put("phoneCode", areaCode.getText().toString().trim());
        // thirdId is added only when present, linking a third-party account to this phone login.
        if (!TextUtils.isEmpty(thirdId)) {
            map.put("thirdId", thirdId);
        }
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(LoginService.class).login(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = object.getInt("code");
                    // Code 200 stores the parsed LoginBean and defers navigation to the Handler.
                    // Code 204 means the server rejected the SMS code, and other codes go to
                    // CommonUtils.onFailure.
                    if (code == 200) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        loginBean = gson.fromJson(jsonObject.toString(), LoginBean.class);
                        Log.i(TAG, "---->login data received");
                        handler.sendEmptyMessage(2);
                    } else if (code == 204) {
                        CommonUtils.hintDialog(AuthenticationActivity.this, getResources().getString(R.string.invalid_code));
                    } else {
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }

    private TextView areaCode;
    private String regions;

    private void getVerificationCode() {
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "9");
        map.put("requestType", "50002");
        // The phone goes through AESUtil.aesEncrypt before sending, while login sends it as
        // entered.
        map.put("phone", AESUtil.aesEncrypt(phone, "AES_KEY_16_CHARS"));
        map.put("phoneCode", regions);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(LoginService.class).getVerificationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject object = response.body();
                // A missing body shows the default error dialog and stops before any parsing.
                if (object == null) {
                    CommonUtils.hintDialog(AuthenticationActivity.this, getResources().getString(R.string.default_error_message));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String status = object.getString("data");
                        // A data value of "1" means the code was sent. Any other value resets the
                        // countdown through message 0 and shows a failure dialog. Code 205 shows
                        // the message-limit dialog instead.
                        if ("1".equals(status)) {
                            Log.i(TAG, "=========获取验证码成功ok");
                        } else {
                            handler.sendEmptyMessage(0);
                            CommonUtils.hintDialog(AuthenticationActivity.this, getResources().getString(R.string.fail_to_get));
                        }
                    } else if (code == 205) {
                        CommonUtils.hintDialog(AuthenticationActivity.this, getString(R.string.max_message_count));
                    } else {
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                handler.sendEmptyMessage(0);
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }

    /**
     * Preferences are written before either next screen starts. "1".equals also handles a null
     * isRegister, which counts as an existing user and leads to MainActivity.
     */
    private void handlerResult(LoginBean bean) {
        saveToSp(bean);
        if ("1".equals(bean.getIsRegister())) {
            Log.i(TAG, "handlerResult: 是注册");
            startActivity(new Intent(AuthenticationActivity.this, RegistrationInfoActivity.class));
            finish();
        } else {
            Log.i(TAG, "handlerResult: 是登录");
            startActivity(new Intent(AuthenticationActivity.this, MainActivity.class));
            finish();
        }
    }

    private void saveToSp(LoginBean bean) {
        // commit writes synchronously, so the values are stored before handlerResult starts the
        // next activity.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uId", bean.getuId());
        // The phone saved is the one typed on this screen, not a value from the server's response.
        editor.putString("phone", phone);
        editor.putString("nickName", bean.getNickName());
        editor.putString("industryId", bean.getIndustryId());
        editor.putString("token", bean.getToken());
        editor.putString("authStatus", bean.getAuthStatus());
        editor.commit();
    }

    private void updateUserHeadImage() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20002");
        map.put("token", loginBean.getToken());
        // The URL comes from preferences under sp_third_head_url. When that key is missing, the
        // literal text "null" is sent.
        map.put("headUrl", sp.getString("sp_third_head_url", "null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        LoginService loginService = retrofit.create(LoginService.class);
        loginService.updateUserHead(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String data = object.getString("data");
                        // Only a data value of "1" copies the URL into image_url and continues to
                        // handlerResult. Otherwise the user stays on this screen.
                        if ("1".equals(data)) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("image_url", sp.getString("sp_third_head_url", "null"));
                            editor.commit();
                            handlerResult(loginBean);
                        } else {
                            Log.i(TAG, "---->修改失败！！！！");
                        }
                    } else {
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }

    public static final int AREA_CODE_REQUEST = 104;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match. AreaCodeActivity sets AREA_CODE_RESULT only when an item is
        // tapped, so backing out leaves the current region unchanged.
        if (requestCode == AREA_CODE_REQUEST && resultCode == AreaCodeActivity.AREA_CODE_RESULT) {
            if (data != null) {
                RegionsBean regionData = (RegionsBean) data.getSerializableExtra("regionsBean");
                // The displayed code is what the code and login requests send.
                areaCode.setText(regionData.getPhone_code());
            }
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_authentication;
    }
}
