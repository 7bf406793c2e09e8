/*
 * Shows the user's profile (first name, last name, email, password, address, city) in editable
 * fields and saves changes to the server. On open, the fields are filled from SharedPreferences
 * when a cached first name exists; otherwise getUserDetailInfo fetches the profile and caches it.
 * The submit button runs modifyInfo, which checks the fields and calls submitInfo; on a successful
 * reply the values are cached through saveUserInfo and the screen closes. The city comes from
 * RegionActivity through onActivityResult, and without a pick submitInfo falls back to the cached
 * city.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.activity.RegionActivity;
import com.zenraren.aperider.features.personal.bean.CardInfoBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PersonalInformationActivity extends BaseActivity {

    private static final String TAG = "==PersonalInformation==";

    private EditText surNameEt, lastNameEt, emailEt, passwordEt, addressEt, regionEt;
    /**
     * Copied from the fields in modifyInfo and kept in fields because the asynchronous update
     * callback reads them later.
     */
    private String surName, lastName, email, password, address, region, cityID, cityName;

    /**
     * Stays null until a city is picked in RegionActivity; submitInfo then falls back to the
     * cached city.
     */
    private RegionBean regionBean = null;

    private CardInfoBean cardInfoBean;

    @Override
    protected int getContentViewId() {
        return R.layout.personal_information_activity;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.personal_information_title));
        surNameEt = (EditText) findViewById(R.id.et_surname);
        lastNameEt = (EditText) findViewById(R.id.et_last_name);
        emailEt = (EditText) findViewById(R.id.et_email);
        passwordEt = (EditText) findViewById(R.id.et_password);
        addressEt = (EditText) findViewById(R.id.et_address);
        regionEt = (EditText) findViewById(R.id.region_edit);

        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.region_add_image).setOnClickListener(this);

        // The string "null" is the default, so a missing entry and a stored "null" are both
        // treated as no cached profile.
        String firstName = sp.getString("info_firstName", "null");
        if (!"null".equals(firstName) && !TextUtils.isEmpty(firstName)) {
            surNameEt.setText(sp.getString("info_firstName", "null"));
            lastNameEt.setText(sp.getString("info_lastName", "null"));
            emailEt.setText(sp.getString("info_email", "null"));
            addressEt.setText(sp.getString("info_address", "null"));
            regionEt.setText(sp.getString("city_name", "null"));
            // The password field is filled only from the cache, since neither path gets a password
            // from the server.
            setPassword();
        } else {
            getUserDetailInfo();
        }

    }

    /**
     * Fills and masks the password field only when the cached password is non-empty and not the
     * "null" default.
     */
    private void setPassword() {
        String pwd = sp.getString("password", "null");
        if (!"null".equals(pwd) && !TextUtils.isEmpty(pwd)) {
            passwordEt.setText(pwd);
            passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * 获取用户详情信息
     */
    private void getUserDetailInfo() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20008");
        // Without a saved token the literal "null" is sent.
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class)
                .getPersonalCenterCardInfo(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(PersonalInformationActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject jsonObject = response.body();
                // Retrofit gives a null body for unsuccessful HTTP responses, so these are routed
                // to onFailure wrapped in an HttpException.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    String surName, lastName, email, address, pwn, cityName, cityID;
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        cardInfoBean = gson.fromJson(data.toString(), CardInfoBean.class);
                        surName = cardInfoBean.getUserInfo().getFirstname();
                        lastName = cardInfoBean.getUserInfo().getLastname();
                        email = cardInfoBean.getUserInfo().getEmail();
                        address = cardInfoBean.getUserInfo().getAddress();
                        // An empty password makes saveUserInfo leave the cached password
                        // untouched.
                        pwn = "";
                        cityName = cardInfoBean.getUserInfo().getUserVo().getCityName();
                        cityID = cardInfoBean.getUserInfo().getUserVo().getCityId();
                        surNameEt.setText(surName);
                        lastNameEt.setText(lastName);
                        emailEt.setText(email);
                        addressEt.setText(address);
                        regionEt.setText(cityName);
                        setPassword();
                        // An empty token keeps the token already saved.
                        saveUserInfo(surName, lastName, email, address, pwn, cityName, cityID, "");
                    } else {
                        CommonUtils.onFailure(PersonalInformationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the dialog was already dismissed above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PersonalInformationActivity.this);
                CommonUtils.serviceError(PersonalInformationActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The click goes to BaseActivity first, then this screen handles its own ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                modifyInfo();
                break;
            case R.id.region_add_image:
                Intent intent = new Intent(this, RegionActivity.class);
                if (regionBean != null) {
                    intent.putExtra("index", regionBean.getIndex());
                } else {
                    // -1 tells RegionActivity that no city has been picked on this screen yet.
                    intent.putExtra("index", -1);
                }
                startActivityForResult(intent, RegionActivity.REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 更改各信息，判断是否为空，后提交。
     */
    private void modifyInfo() {
        // Each value is trimmed before checking, so a field holding only spaces counts as empty.
        surName = surNameEt.getText().toString().trim();
        lastName = lastNameEt.getText().toString().trim();
        email = emailEt.getText().toString().trim();
        password = passwordEt.getText().toString().trim();
        address = addressEt.getText().toString().trim();
        region = regionEt.getText().toString().trim();
        if (TextUtils.isEmpty(surName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(address) || TextUtils.isEmpty(region)) {
            CommonUtils.hintDialog(this, getResources().getString(R.string.not_null));
        } else {
            // Length is counted after trimming: "  abc1234 " becomes "abc1234", 7 characters, and
            // is rejected.
            if (password.length() < 8) {
                CommonUtils.hintDialog(this, getString(R.string.password_error));
            } else {
                submitInfo();
            }
        }
    }

    /**
     * 提交修改的用户信息
     */
    private void submitInfo() {
        Log.i(TAG, "submitInfo: 提交修改用户信息信息");
        RequestDialog.show(this);
        if (regionBean != null) {
            cityID = regionBean.getId();
            cityName = regionBean.getName();
        } else {
            // If no city was ever cached, the literal "null" is sent as cityId.
            cityID = sp.getString("city_id", "null");
            cityName = sp.getString("city_name", "null");
        }
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20005");
        map.put("token", sp.getString("token", "null"));
        map.put("firstName", surName);
        map.put("lastName", lastName);
        map.put("email", email);
        // The password is passed through CommonUtils.md5 before sending, while the plain value
        // stays in the field for saveUserInfo.
        map.put("password", CommonUtils.md5(password));
        map.put("address", address);
        // zipCode and counTry are sent as fixed literal strings, not user input.
        map.put("zipCode", "zipCode");
        map.put("counTry", "country");
        map.put("cityId", cityID);
        map.put("type", "2");
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).updateUserInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(PersonalInformationActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                // With code 200, a data value of "1" marks the update as accepted;
                                // any other value is only logged and the screen stays open.
                                String mark = jsonObject.getString("data");
                                String token = "";
                                if ("1".equals(mark)) {
                                    Log.i(TAG, "======提交ok");
                                    // The token is optional in the reply; when it is absent, an
                                    // empty string keeps the saved one.
                                    if (jsonObject.has("token")) {
                                        token = jsonObject.getString("token");
                                    }
                                    // The password here is never empty (modifyInfo requires 8 or
                                    // more characters), so saveUserInfo removes the cached
                                    // password entry.
                                    saveUserInfo(surName, lastName, email, address, password, cityName, cityID, token);
                                    // The screen closes only after an accepted update.
                                    finish();
                                } else {
                                    Log.i(TAG, "======提交失败!!!");
                                }
                            } else {
                                CommonUtils.onFailure(PersonalInformationActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(PersonalInformationActivity.this);
                        CommonUtils.serviceError(PersonalInformationActivity.this, t);
                    }
                });
    }

    /**
     * 保存用户信息
     */

    private void saveUserInfo(String surName, String lastName, String email, String address, String password, String cityName, String cityID, String token) {
        // Writes the profile under the keys initView reads, so a later opening fills the fields
        // without a request. A non-empty password removes the "password" entry rather than storing
        // it, and an empty token keeps the existing one.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("info_firstName", surName);
        editor.putString("info_lastName", lastName);
        editor.putString("info_email", email);
        editor.putString("info_address", address);
        editor.putString("city_name", cityName);
        editor.putString("city_id", cityID);
        if (!TextUtils.isEmpty(password)) {
            editor.remove("password");
        }
        if (!TextUtils.isEmpty(token)) {
            editor.putString("token", token);
        }
        // commit() writes synchronously, so the values are stored before the caller calls
        // finish().
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RegionActivity's result code must match; a cancelled pick
        // leaves the previous city in place.
        if (requestCode == RegionActivity.REQUEST_CODE && resultCode == RegionActivity.RESULT_CODE) {
            if (data != null) {
                // The picked RegionBean is kept so that submitInfo uses its id and name instead of
                // the cached city.
                regionBean = (RegionBean) data.getSerializableExtra("regionBean");
                regionEt.setText(regionBean.getName());
            }
        }
    }
}
