/*
 * Shows the user's deposit balance and the required deposit amount, with one button that either
 * asks to refund a held deposit or sends the user to recharge one. initView starts
 * requestMyDeposit, and that request's success starts requestCashPledge, so the two requests run
 * one after the other. The balance is stored in myDeposit and the required amount in the deposit
 * field, and onClick reads both. A refund goes through a confirmation dialog and then
 * requestDepositRefund, while hintMessage shows blocking notices whose only button closes the
 * screen.
 */
package com.zenraren.aperider.features.personal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.service.LoginService;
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

public class MyDepositActivity extends BaseActivity {
    private static final String TAG = "MyDepositActivity";
    private TextView depositText;
    private TextView depositDescription;
    private Button btnConfirm;

    /**
     * Status passed in by the starting intent; only init reads it.
     */
    private String status;
    /**
     * Set only by requestCashPledge, so it stays null until that request succeeds; onClick passes
     * it on to RechargeActivity.
     */
    private String deposit;//押金金额
    /**
     * Balance parsed in requestMyDeposit; it stays 0 until that response arrives, and onClick
     * treats any value above 0 as a refundable deposit.
     */
    private double myDeposit;

    @Override
    protected void init() {
        // Status "0" or "1" shows the not_perfect notice and "5" shows the in_the_application
        // notice; any other value, including a missing extra (null, which equals() on the literal
        // handles), shows nothing. Either notice closes the activity once it is confirmed.
        status = getIntent().getStringExtra("status");
        if ("0".equals(status) || "1".equals(status)) {
            hintMessage(getResources().getString(R.string.not_perfect));
        } else if ("5".equals(status)) {
            hintMessage(getResources().getString(R.string.in_the_application));
        }
    }

    @Override
    protected void initView() {
        baseTitleText.setText(R.string.my_deposit_title);

        depositText = findViewById(R.id.deposit_text);
        depositDescription = findViewById(R.id.deposit_text_description);
        btnConfirm = findViewById(R.id.btn_confirm_pay);
        // The activity handles clicks itself; onClick acts only on this button's id.
        btnConfirm.setOnClickListener(this);

        // Only the balance request is started here; requestCashPledge is started from its success.
        requestMyDeposit();

    }

    /**
     * 查询我的押金
     */
    private void requestMyDeposit() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        // requestType selects the server operation; the token falls back to the literal string
        // "null" when none is stored.
        map.put("requestType", "20019");
        map.put("token", sp.getString("token", "null"));

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).getMyMoney(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyDepositActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    // An empty body is wrapped in an HttpException and passed to this callback's
                    // own onFailure, so it is reported the same way as a network error.
                    onFailure(call, new HttpException(response));
                    return;
                }

                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        // Both keys must be present; otherwise the amount and button keep their
                        // layout state and only the description request follows.
                        if (data.has("deposit") && data.has("authStatus")) {
                            String deposit = data.getString("deposit");
                            int refundStatus = Integer.valueOf(data.getString("authStatus"));
                            myDeposit = Double.parseDouble(deposit);
                            depositText.setText(CommonUtils.DoubleRetainTwo(myDeposit));
                            // authStatus arrives as a string and is parsed to int; for example "4"
                            // falls in 3..5 and hides the button, while "2" or "6" shows it with
                            // the confirm label.
                            if (refundStatus>=3&&refundStatus<6) {
                                btnConfirm.setVisibility(View.GONE);
                                btnConfirm.setText(getResources().getString(R.string.my_deposit_return_deposit));
                            } else {
                                btnConfirm.setVisibility(View.VISIBLE);
                                btnConfirm.setText(getResources().getString(R.string.my_deposit_confirm_btn));
                            }
                        }
                        // Runs on every 200 response, whether or not the data keys were there, so
                        // the description is filled even when the balance is not.
                        requestCashPledge();
                    } else {
                        // Non-200 codes are passed to CommonUtils.onFailure with this tag, and the
                        // description request is not made.
                        CommonUtils.onFailure(MyDepositActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    // Malformed JSON is only logged; the progress dialog is already dismissed and
                    // the views keep their current content.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyDepositActivity.this);
                CommonUtils.serviceError(MyDepositActivity.this, t);
            }
        });
    }

    /**
     * 获取押金金额
     */
    private void requestCashPledge() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40007");
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class).getCashPledge(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyDepositActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // data is kept as a string both for the description and for the recharge
                        // intent built in onClick.
                        deposit = jsonObject.getString("data");

                        // The resource string is formatted with the amount as its single argument.
                        String depositDescriptionText = String.format(getString(R.string.my_deposit_description_text), deposit);
                        depositDescription.setText(depositDescriptionText);
                    } else {
                        CommonUtils.onFailure(MyDepositActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyDepositActivity.this);
                CommonUtils.serviceError(MyDepositActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm_pay://确认支付或退款
                // A balance above 0 offers a refund behind a confirmation dialog; 0, which is also
                // the value before requestMyDeposit has answered, leads to recharge instead.
                if (myDeposit > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.my_deposit_return_deposit_message));
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    // The refund request starts only from the positive button; the negative button
                    // just closes the dialog.
                    builder.setPositiveButton(getResources().getString(R.string.my_deposit_return_deposit_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //退押金
                            requestDepositRefund();
                        }
                    });
                    builder.create().show();
                } else {
                    // Recharge opens with type "1", the title and the required amount, which is
                    // null if requestCashPledge has not returned. This screen then finishes, so
                    // going back from recharge does not return here.
                    Intent intent = new Intent(this, RechargeActivity.class);
                    intent.putExtra("type", "1");
                    intent.putExtra("title", getResources().getString(R.string.deposit_recharge_title));
                    intent.putExtra("deposit", deposit);
                    startActivity(intent);
                    finish();
                }

                break;
        }
    }

    /**
     * Asks the server to refund the deposit. On code 200 the data value picks the message; codes
     * 30009 and 30001 each show their own hint, and any other code goes to CommonUtils.onFailure.
     */
    private void requestDepositRefund() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20011");
        //取出缓存中的token
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).depositRefund(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyDepositActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        //1. 退款成功，2. 没缴纳押金，3. 还在审核中
                        String data = jsonObject.getString("data");
                        if ("1".equals(data)) {
                            // dealDay is read from the top level of the response, not from data;
                            // when it is absent or empty, "7" is inserted into the success message
                            // instead.
                            String dealDay = "";
                            if (jsonObject.has("dealDay")) {
                                dealDay = jsonObject.getString("dealDay");
                            }
                            if (!TextUtils.isEmpty(dealDay)) {
                                String dealDayFormat = String.format(getString(R.string.return_deposit_success_message), dealDay);
                                // Only the success case uses hintMessage, so confirming this
                                // notice also closes the screen; the other outcomes use
                                // CommonUtils.hintDialog.
                                hintMessage(dealDayFormat);
                            } else {
                                String dealDayFormat = String.format(getString(R.string.return_deposit_success_message), "7");
                                hintMessage(dealDayFormat);
                            }
                        } else if ("2".equals(data)) {
                            CommonUtils.hintDialog(MyDepositActivity.this, getResources().getString(R.string.not_pay_the_deposit));
                        } else if ("3".equals(data)) {
                            CommonUtils.hintDialog(MyDepositActivity.this, getResources().getString(R.string.in_the_application));
                        } else {
                            // Any other data value is only logged and nothing is shown to the
                            // user.
                            Log.i(TAG, "---->申请失败！！！！");
                        }
                    } else if (code == 30009) {
                        CommonUtils.hintDialog(MyDepositActivity.this, getResources().getString(R.string.unpaid_orders));
                    } else if (code == 30001) {
                        CommonUtils.hintDialog(MyDepositActivity.this, getResources().getString(R.string.bicycle_is_in_use));
                    } else {
                        CommonUtils.onFailure(MyDepositActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyDepositActivity.this);
                CommonUtils.serviceError(MyDepositActivity.this, t);
            }
        });
    }

    /**
     * 提示弹框
     */
    private void hintMessage(String message) {
        // The dialog cannot be cancelled by back or an outside tap, and its only button dismisses
        // it and finishes the activity, so each call ends this screen once acknowledged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        });
        builder.create().show();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_my_deposit;
    }
}
