/*
 * Collects a first name, last name, email, password and a region, checks them, and posts them as a
 * registration request (requestType 20005) through LoginService. The region cannot be typed in
 * freely: onClick opens RegionActivity for a result, and onActivityResult stores the returned
 * RegionBean, which must exist before anything is uploaded; its id is sent as cityId. On a 200
 * code whose data result is "1", the stored password is removed, a non-empty returned token
 * replaces the stored one, and MembershipActivity opens. Other server codes go to
 * CommonUtils.onFailure, while empty bodies and transport errors go to CommonUtils.serviceError.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.Bean.RegistrationBean;
import com.zenraren.aperider.features.login.service.LoginService;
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

public class RegistrationInfoActivity extends BaseActivity {
    private static final String TAG = "====regInfoActivity====";
    private EditText etSurname, etLastname, etEmail, etPassword, etRegion;//surName--名字(first name) lastname--姓氏(last name)
    /**
     * Filled from the edit texts only when the register button is pressed, so uploadUserInfo sends
     * the values read at that click.
     */
    private String surName, lastname, email, password, region;
    /**
     * Stays null until a region comes back from RegionActivity; it is both the gate for uploading
     * and the source of the index sent back to the picker.
     */
    private RegionBean regionBean = null;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_register_info;
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);

        etSurname = (EditText) findViewById(R.id.et_surname);
        etLastname = (EditText) findViewById(R.id.et_last_name);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etRegion = (EditText) findViewById(R.id.et_region);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.register_region_add_image).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_register:
                surName = etSurname.getText().toString();
                lastname = etLastname.getText().toString();
                email = etEmail.getText().toString();
                password = etPassword.getText().toString();
                region = etRegion.getText().toString();
                // Checks run in a fixed order and only the first failing one is shown: empty
                // fields, then password length, then the chosen region.
                if (TextUtils.isEmpty(surName) || TextUtils.isEmpty(lastname) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(region)) {
                    CommonUtils.hintDialog(this, getResources().getString(R.string.not_null));
                } else if (password.length() < 8) {
                    CommonUtils.hintDialog(this, getString(R.string.password_error));
                } else if (regionBean == null) {
                    CommonUtils.hintDialog(this, getResources().getString(R.string.register_please_click_add_region));
                } else {
                    uploadUserInfo();
                }
                break;
            case R.id.register_region_add_image:
                Intent intent = new Intent(this, RegionActivity.class);
                if (regionBean != null) {
                    // Sends the index of the current pick so the picker can start from it, or -1
                    // when nothing has been chosen yet.
                    intent.putExtra("index", regionBean.getIndex());
                } else {
                    intent.putExtra("index", -1);
                }

                startActivityForResult(intent, RegionActivity.REQUEST_CODE);
                break;
        }
    }

    private void uploadUserInfo() {
        Log.i(TAG, "uploadUserInfo: 上传信息");
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "20005");
        // With no stored token the literal string "null" is sent, the same value WelcomeActivity
        // treats as logged out.
        params.put("token", sp.getString("token", "null"));

        params.put("firstName", surName);
        params.put("lastName", lastname);
        params.put("email", email);
        // The password goes out as the CommonUtils.md5 digest, not as typed.
        params.put("password", CommonUtils.md5(password));
        params.put("address", "address");
        params.put("zipCode", "zipCode");

        params.put("counTry", "country");
        // Cannot be null here, because onClick only calls uploadUserInfo after the regionBean
        // check.
        params.put("cityId", regionBean.getId());
        params.put("type", "1");

        LoginService loginService = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class);
        Call<JSONObject> call = loginService.autonymRegister(params);
        call.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RegistrationInfoActivity.this);
                // the body carries the session token, so only the status is logged
                Log.i(TAG, "---->" + "responseCode=" + response.code());
                JSONObject josnObj = response.body();
                // A missing body is passed to onFailure as an HttpException, so it takes the same
                // dialog-and-error path as a transport failure.
                if (josnObj == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = josnObj.getInt("code");
                    if (code == 200) {
                        JSONObject dataObject = josnObj.getJSONObject("data");
                        // Gson maps the "data" object onto RegistrationBean, which supplies
                        // result, token and deposit.
                        RegistrationBean registrationBean = gson.fromJson(dataObject.toString(), RegistrationBean.class);
                        if ("1".equals(registrationBean.getResult())) {
                            SharedPreferences.Editor edit = sp.edit();
                            edit.remove("password");
                            // An empty or missing token in the reply keeps the token already
                            // stored instead of erasing it.
                            if (!TextUtils.isEmpty(registrationBean.getToken())) {
                                edit.putString("token", registrationBean.getToken());
                            }
                            // commit writes synchronously, so the new token is saved before this
                            // activity finishes.
                            edit.commit();
                            //上传成功,押金大于0时跳到会员页面,并传入钱数
                            double money = Double.parseDouble(registrationBean.getDeposit());
                            if (money > 0) {
                                Log.i(TAG, ">>>>>>>>>>" + registrationBean.getResult() + "-----" + money);
                                //跳到会员...
                                Intent intent = new Intent(RegistrationInfoActivity.this, MembershipActivity.class);
                                intent.putExtra("money", money);
                                startActivity(intent);
                                // Finishing removes the registration form from the back stack once
                                // the user has registered.
                                finish();
                            } else {
                                startActivity(new Intent(RegistrationInfoActivity.this, MembershipActivity.class));
                                finish();
                            }
                        } else {
                            Log.i(TAG, "======上传失败!!!");
                        }
                    } else {
                        CommonUtils.onFailure(RegistrationInfoActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegistrationInfoActivity.this);
                CommonUtils.serviceError(RegistrationInfoActivity.this, t);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request leaves regionBean and the field unchanged.
        if (requestCode == RegionActivity.REQUEST_CODE && resultCode == RegionActivity.RESULT_CODE && data != null) {
            regionBean = (RegionBean) data.getSerializableExtra("regionBean");
            etRegion.setText(regionBean.getName());
        }
    }
}
