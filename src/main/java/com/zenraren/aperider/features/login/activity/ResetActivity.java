/*
 * Final step of a password reset: it reads a token and phone number from the launching intent,
 * asks for the new password twice, and sends its md5 digest with the token as requestType 20022.
 * When the reply has code 200 and data "1", it sends an app-local "reset_password_success"
 * broadcast carrying the phone and the new password, then finishes. A data value other than "1" is
 * only logged and the screen stays open. Other codes go to CommonUtils.onFailure, and missing
 * bodies or network errors go to CommonUtils.serviceError.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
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

public class ResetActivity extends BaseActivity {
    private static final String TAG = "ResetActivity";
    private EditText oneEt, twoEt;
    private String token, phone;

    @Override
    protected int getContentViewId() {
        return R.layout.reset_activity;
    }

    @Override
    protected void init() {
        // Both extras are null if the caller did not supply them, and token is then sent as-is in
        // the request map.
        token = getIntent().getStringExtra("token");
        phone = getIntent().getStringExtra("phone");
    }

    @Override
    protected void initView() {
        baseTitleText.setText(R.string.title_activity_find_password);
        findViewById(R.id.reset_password_btn).setOnClickListener(this);
        oneEt = (EditText) findViewById(R.id.reset_password_et);
        twoEt = (EditText) findViewById(R.id.reset_password_et_two);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.reset_password_btn:
                // Both inputs are trimmed before comparing, so "secret " and "secret" count as a
                // match and the trimmed value is the one submitted.
                String oneString = oneEt.getText().toString().trim();
                String twoString = twoEt.getText().toString().trim();
                if (TextUtils.isEmpty(oneString) || TextUtils.isEmpty(twoString)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!oneString.equals(twoString)) {
                    Toast.makeText(this, getResources().getString(R.string.unlike), Toast.LENGTH_LONG).show();
                } else {
                    submitPassword(twoString);
                }
                break;
        }
    }

    private void submitPassword(final String newPassword) {
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<String, String>();
        params.put("requestType", "20022");
        params.put("token", token);
        params.put("password", CommonUtils.md5(newPassword));

        LoginService loginService = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class);
        Call<JSONObject> call = loginService.resetNewPassword(params);
        call.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(ResetActivity.this);
                // A null body, for example from a non-2xx reply, is sent through onFailure so the
                // user sees the same service error message.
                JSONObject josnObj = response.body();
                if (josnObj == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = josnObj.getInt("code");
                    if (code == 200) {
                        // Success needs both the HTTP-level code 200 and the data string "1"; any
                        // other data value is only logged and the screen stays open.
                        if ("1".equals(josnObj.getString("data"))) {
                            Intent intent = new Intent();
                            intent.setAction("reset_password_success");
                            // Limiting the broadcast to this package keeps the phone and password
                            // from reaching receivers in other apps.
                            intent.setPackage(getPackageName());
                            intent.putExtra("phone", phone);
                            // The receiver gets the password as typed, not the md5 digest that was
                            // sent to the server.
                            intent.putExtra("password", newPassword);
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Log.i(TAG, "========重置失败！！！");
                        }
                    } else {
                        CommonUtils.onFailure(ResetActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(ResetActivity.this);
                CommonUtils.serviceError(ResetActivity.this, t);
            }
        });
    }
}
