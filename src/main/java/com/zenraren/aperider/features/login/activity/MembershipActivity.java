/*
 * Runs the deposit payment screen, where the user picks PayPal, card entry or PayU and pays the
 * amount the server reports. On start it registers a receiver for the "payu_success" broadcast and
 * asks the server for the deposit amount to show. Confirm branches on payType. PayPal fetches a
 * Braintree token, launches a one-time payment and posts the resulting nonce back to the server.
 * Card entry hands off to AddCardActivity. PayU fetches a parameter string, keeps it in param and
 * opens PayUWebActivity; when the broadcast arrives, the order reference is cut out of param and
 * verified with the server. A confirmed PayPal or PayU payment closes the screen, first opening
 * InviteFriendsActivity unless the "continue" extra is "1".
 */
package com.zenraren.aperider.features.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.activity.InviteFriendsActivity;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.features.personal.bean.PayPalBean;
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

public class MembershipActivity extends BaseActivity implements PaymentMethodNonceCreatedListener {
    private static final String TAG = "MembershipActivity";
    private TextView membershipMoney, depositDescription;
    private ImageView paypalSelectImage, stripeSelectImage, payuSelectImage;

    /**
     * Amount from the "money" extra, 0 when absent; it is shown only until requestCashPledge
     * replaces the label with the server's value.
     */
    private double money = 0;
    /**
     * Raw "continue" extra; only the exact string "1" makes a successful payment simply finish
     * instead of opening InviteFriendsActivity.
     */
    private String isContinue;
    /**
     * Selected method: 1 = PayPal, 2 = card entry, 3 = PayU. Only imageSelectBg sets it, and
     * initView preselects 3.
     */
    private int payType;
    /**
     * Kept in a field so onDestroy unregisters the same receiver object that registerBroad
     * registered.
     */
    private PayUBroadCast payUBroadCast = null;
    /**
     * PayU data string saved by requestPayU; the receiver parses the order reference from it and
     * ignores broadcasts while it is still null or empty.
     */
    private String param;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_membership;
    }

    @Override
    protected void init() {
        // Only "1" is tested later, so any other value, or no extra at all, leads to the invite
        // screen after payment.
        isContinue = getIntent().getStringExtra("continue");
        money = getIntent().getDoubleExtra("money", 0);
        // The receiver must exist before PayUWebActivity can report back, so it is registered up
        // front and lives until onDestroy.
        registerBroad();
    }

    private void registerBroad() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("payu_success");
        payUBroadCast = new PayUBroadCast();
        registerPrivateReceiver(payUBroadCast, filter);
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);
        //添加点击事件
        findViewById(R.id.paypal_select_layout).setOnClickListener(this);
        findViewById(R.id.stripe_select_layout).setOnClickListener(this);
        findViewById(R.id.payu_select_layout).setOnClickListener(this);
        paypalSelectImage = findViewById(R.id.paypal_select_image);
        stripeSelectImage = findViewById(R.id.stripe_select_image);
        payuSelectImage = findViewById(R.id.payu_select_image);

        membershipMoney = findViewById(R.id.membership_money);
        // Shows the intent amount as a double plus the unit text, e.g. no extra gives "0.0"
        // followed by in_use_cost_two, until the server amount arrives.
        membershipMoney.setText(money + getResources().getString(R.string.in_use_cost_two));
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        depositDescription = findViewById(R.id.deposit_text_description);
        // Index 2 maps to payType 3, so PayU is selected by default and Confirm works without the
        // user tapping a method.
        imageSelectBg(2);
        requestCashPledge();
    }

    /**
     * 请求押金金额
     */
    private void requestCashPledge() {
        // Each request shows the progress dialog and dismisses it in both onResponse and
        // onFailure.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40007");
        // Sends the stored login token, or the literal text "null" when none is stored.
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class)
                .getCashPledge(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        Log.i(TAG, "---->jsonString=" + response.body());
                        JSONObject object = response.body();
                        // Retrofit gives a null body for non-success HTTP statuses, so this builds
                        // an HttpException and reuses onFailure for the dialog and error message.
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                // The amount is read as a string and placed both in the money
                                // label and, through String.format, in the deposit description.
                                String data = object.getString("data");
                                membershipMoney.setText(data + getResources().getString(R.string.in_use_cost_two));
                                String description = String.format(getString(R.string.my_deposit_description_text),data);
                                depositDescription.setText(description);
                            } else {
                                // Any code other than 200 is handed to the shared error handler
                                // along with the tag.
                                CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            // A malformed body is only logged, so the label keeps the intent
                            // amount and the description stays as laid out.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        CommonUtils.serviceError(MembershipActivity.this, t);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.paypal_select_layout:
                imageSelectBg(0);
                break;
            case R.id.stripe_select_layout:
                imageSelectBg(1);
                break;
            case R.id.payu_select_layout:
                imageSelectBg(2);
                break;
            case R.id.btn_confirm:
                // Dispatches on the method chosen through imageSelectBg; with the default
                // selection this is the PayU branch.
                if (payType == 1) {
                    requestPayPalToken();
                } else if (payType == 2) {
                    Intent intent = new Intent(MembershipActivity.this, AddCardActivity.class);
                    // Card entry is handed off whole: mode 1 and the continue flag travel with the
                    // intent, and this screen finishes, so the card flow decides what follows
                    // payment.
                    intent.putExtra("mode", 1);
                    intent.putExtra("continue", isContinue);
                    startActivity(intent);
                    finish();
                } else if (payType == 3) {
                    requestPayU();
                }
                break;
        }
    }


    //选择支付方式，设置对应状态
    private void imageSelectBg(int index) {
        // Maps the tapped index to payType = index + 1 and shows only that method's check image,
        // e.g. index 0 gives payType 1 and shows only the PayPal tick. Other indexes change
        // nothing.
        switch (index) {
            case 0:
                payType = 1;
                paypalSelectImage.setVisibility(View.VISIBLE);
                stripeSelectImage.setVisibility(View.GONE);
                payuSelectImage.setVisibility(View.GONE);
                break;
            case 1:
                payType = 2;
                paypalSelectImage.setVisibility(View.GONE);
                stripeSelectImage.setVisibility(View.VISIBLE);
                payuSelectImage.setVisibility(View.GONE);
                break;
            case 2:
                payType = 3;
                paypalSelectImage.setVisibility(View.GONE);
                stripeSelectImage.setVisibility(View.GONE);
                payuSelectImage.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 请求PayPal支付信息
     */
    private void requestPayPalToken() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        // Asks for PayPal session data; payRequestType carries 40001, the request type that
        // requestPayResult later uses to submit the nonce.
        map.put("requestType", "40011");
        map.put("token", sp.getString("token", "null"));
        map.put("payRequestType", "40001");
        RetrofitHttp.getRetrofit(0, getApplicationContext())
                .create(PersonalService.class)
                .getPayPalInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        JSONObject object = response.body();
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                // Gson maps the data object to PayPalBean, which supplies the
                                // client token, amount and currency used by startPayPal.
                                JSONObject dataObject = (JSONObject) object.get("data");
                                PayPalBean payPalBean = gson.fromJson(dataObject.toString(), PayPalBean.class);
                                startPayPal(payPalBean);
                            } else {
                                CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        CommonUtils.serviceError(MembershipActivity.this, t);
                    }
                });
    }

    /**
     * 调起PayPal
     */
    private void startPayPal(PayPalBean payPalBean) {
        try {
            // The Braintree fragment is created from the server token and attached to this
            // activity. The nonce comes back through onPaymentMethodNonceCreated because this
            // class implements that listener.
            BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(this, payPalBean.getToken());
            // Charges exactly the amount and currency the server sent, not the amount shown on
            // screen.
            PayPalRequest request = new PayPalRequest(payPalBean.getAmount())
                    .currencyCode(payPalBean.getCurrency());
            PayPal.requestOneTimePayment(mBraintreeFragment, request);
            Log.i(TAG, "onClick: 调起PayPal支付界面");
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        String nonce = paymentMethodNonce.getNonce();
        // Names default to empty strings, so requestPayResult always sends both fields even when
        // the nonce is not a PayPal account nonce.
        String firstName = "";
        String lastName = "";
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
            firstName = payPalAccountNonce.getFirstName();
            lastName = payPalAccountNonce.getLastName();
        }
        Log.i(TAG, "onPaymentMethodNonceCreated: PayPal界面支付成功回调");
        // The nonce alone does not complete payment; the server must confirm it before the screen
        // moves on.
        requestPayResult(nonce, firstName, lastName);
    }

    /**
     * 发送支付结果给服务器
     */
    private void requestPayResult(String nonce, String firstName, String lastName) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40001");
        map.put("token", sp.getString("token", "null"));
        // Same requestType as the PayU order request, told apart by payType (4 here, 12 for PayU).
        map.put("payType", "4");//支付类型：4=PayPal
        map.put("paymentMethodNonce", nonce);
        map.put("firstName", firstName);
        map.put("lastName", lastName);
        RetrofitHttp.getRetrofit(0, getApplicationContext())
                .create(PersonalService.class)
                .getPayPalResult(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        JSONObject object = response.body();
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                String data = object.getString("data");
                                // data "1" means paid and "0" means refused with a server error
                                // text; any other value falls through with no message.
                                if ("1".equals(data)) {
                                    Log.i(TAG, "PayPal 支付成功okokokokokok");
                                    // With continue "1" the screen just closes and returns to its
                                    // caller. Otherwise it opens the invite screen flagged
                                    // isRegister, so this flow ends in the invite step.
                                    if ("1".equals(isContinue)) {
                                        finish();
                                    } else {
                                        Intent intent = new Intent(MembershipActivity.this, InviteFriendsActivity.class);
                                        intent.putExtra("isRegister", true);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else if ("0".equals(data)) {
                                    Log.i(TAG, "PayPal 支付失败!!!!!!!!!!!!");
                                    String error = object.getString("error");
                                    CommonUtils.hintDialog(MembershipActivity.this, error);
                                }
                            } else if (code == 40001) {
                                CommonUtils.hintDialog(MembershipActivity.this, getResources().getString(R.string.pay_error));
                            } else {
                                CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        CommonUtils.serviceError(MembershipActivity.this, t);
                    }
                });
    }

    /**
     * 请求PayU支付信息
     */
    private void requestPayU() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40001");
        map.put("token", sp.getString("token", "null"));
        // payType 12 identifies PayU; verifyPayUResult sends the same value.
        map.put("payType", "12");
        RetrofitHttp.getRetrofit(0, getApplicationContext())
                .create(PersonalService.class)
                .getPayUInfo(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        JSONObject object = response.body();
                        if (object == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                // Stored in the field rather than a local because the broadcast
                                // receiver needs it after PayUWebActivity reports success.
                                param = object.getString("data");
                                Intent intent = new Intent(MembershipActivity.this, PayUWebActivity.class);
                                // The web page only reports back through the "payu_success"
                                // broadcast; the payment is not checked until verifyPayUResult
                                // runs.
                                intent.putExtra(PayUWebActivity.PAYU_PARAM_KEY, param);
                                startActivity(intent);
                            } else if (code == 40001) {
                                CommonUtils.hintDialog(MembershipActivity.this, getResources().getString(R.string.pay_error));
                            } else {
                                CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        CommonUtils.serviceError(MembershipActivity.this, t);
                    }
                });
    }

    /**
     * 验证PayU支付结果
     */
    private void verifyPayUResult(String tradeNo) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40006");
        map.put("token", sp.getString("token", "null"));
        // tradeNo is the ORDER_REF value the receiver extracted from param.
        map.put("tradeNo", tradeNo);
        map.put("payType", "12");
        RetrofitHttp.getRetrofit(0, getApplicationContext())
                .create(PersonalService.class)
                .getVerifyPayU(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        JSONObject object = response.body();
                        // Unlike the other requests, a null body shows the default error text here
                        // instead of going through onFailure.
                        if (object == null) {
                            CommonUtils.hintDialog(MembershipActivity.this, getResources().getString(R.string.default_error_message));
                            return;
                        }
                        try {
                            int code = object.getInt("code");
                            if (code == 200) {
                                String data = object.getString("data");
                                // Only "1" completes the flow; any other value is just logged and
                                // the user stays here, free to confirm again.
                                if ("1".equals(data)) {
                                    Log.i(TAG, "onResponse: PayU 支付成功");
                                    if ("1".equals(isContinue)) {
                                        finish();
                                    } else {
                                        Intent intent = new Intent(MembershipActivity.this, InviteFriendsActivity.class);
                                        intent.putExtra("isRegister", true);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    Log.i(TAG, "onResponse: PayU 支付失败！！！");
                                }
                            } else {
                                CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(MembershipActivity.this);
                        CommonUtils.serviceError(MembershipActivity.this, t);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroad so the receiver does not outlive the activity.
        unregisterReceiver(payUBroadCast);
    }


    /**
     * Bridges PayUWebActivity back to this screen: on "payu_success" it takes the order reference
     * from the saved param and verifies it.
     */
    private class PayUBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("payu_success".equals(intent.getAction()) && !TextUtils.isEmpty(param)) {
                //ORDER_REF=456145901936828&ORDER_DATE
                if (param.contains("ORDER_REF=") && param.contains("&ORDER_DATE")) {
                    // Cuts out the text between "ORDER_REF=" (10 chars) and "&ORDER_DATE". For
                    // "A=1&ORDER_REF=123&ORDER_DATE=x", start is 4, start + 10 is 14 and end is
                    // 17, so substring(14, 17) gives "123". If either marker is missing, nothing
                    // is verified.
                    int start = param.indexOf("ORDER_REF=");
                    int end = param.indexOf("&ORDER_DATE");
                    String payTradeNo = param.substring(start + "ORDER_REF=".length(), end);
                    verifyPayUResult(payTradeNo);
                }
            }
        }
    }
}
