/*
 * Lets the rider pay a deposit, top up a balance or buy a membership, then pays that amount
 * through PayPal, card entry or PayU. The amount comes from an intent extra, a preset checkbox,
 * typed text or a fetched membership price. Clicking confirm branches on type and payType. PayPal
 * fetches a Braintree token, opens a one-time payment and reports the returned nonce to the
 * server. The card path hands off to AddCardActivity. PayU asks PayUViewModel, whose observed
 * response opens a web payment page, opens a secure URL or goes straight to verification; results
 * also return through onNewIntent deep links or the payu_success broadcast, and all of these end
 * in verifyPayUResult.
 */
package com.zenraren.aperider.features.personal.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zenraren.aperider.di.InjectorUtils;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.activity.AddCardActivity;
import com.zenraren.aperider.features.personal.bean.AutomaticRechargeResponseBean;
import com.zenraren.aperider.features.personal.bean.LongRentPriceBean;
import com.zenraren.aperider.features.personal.bean.PayPalBean;
import com.zenraren.aperider.features.personal.bean.PaymentParamsBean;
import com.zenraren.aperider.features.personal.enums.RechargePaymentStatusType;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.DataResponse;
import com.zenraren.aperider.utils.RechargeCheckbox;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.viewmodels.PayUViewModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

public class RechargeActivity extends BaseActivity implements PaymentMethodNonceCreatedListener {
    /**
     * Log tag, also passed to CommonUtils.onFailure so server error handling can identify this
     * screen.
     */
    private static final String TAG = "RechargeActivity";
    /**
     * Preset amount boxes; setCbValue keeps at most one of them checked and copies its label text
     * into payMoney.
     */
    private RechargeCheckbox cbTen, cbTwenty, cbFifty, cbHundred;
    private EditText rechargeEdit;
    private TextView rechargeAmountDescription;
    /**
     * Screen mode read from the intent: "1" pays a fixed deposit, "2" a balance amount the rider
     * picks or types, "3" a membership price fetched from the server. If the extra is absent it
     * becomes null and no mode branch runs.
     */
    private String type = "0";
    //PayPal=1, VISA=2 , PayU=3;
    public static final int PAYU_TYPE = 3;
    /**
     * Chooses the payment branch in onClick and requestPayResult callers; initView assigns
     * PAYU_TYPE.
     */
    private int payType;
    /**
     * Amount string sent to every payment path. It holds the deposit extra for mode 1, the checked
     * box label or typed text for mode 2, and the fetched price for mode 3; resetCbAmount empties
     * it.
     */
    private String payMoney;
    private String title;
    //typeID价格表的id
    private String typeID;
    /**
     * Price rows appended by getMemberType; setViewValue scans them for the membership row.
     */
    private List<LongRentPriceBean> list = new ArrayList<>();

    private PayUViewModel payUViewModel;
    /**
     * Listens for payu_success; registered in init and unregistered in onDestroy.
     */
    private PayUBroadCast payUBroadCast=null;
    /**
     * Query parameter names read from the PayU return deep link.
     */
    private static final String VENDOR_ORDER_REFERENCE_KEY = "vendorOrderReference";
    private static final String STATUS_TYPE_KEY = "statusType";

    /**
     * Parameters string from the last PayU response. It is used both to open the web payment page
     * and later by PayUBroadCast to pull out the order reference.
     */
    private String param;

    /**
     * Verifies only when the deep link carries a non-empty vendor reference and statusType parses
     * to SUCCESS; any other case, including missing data, ends in a pay_error toast or a silent
     * return.
     */
    private void handleDeepLinkingResult(Intent data) {
        if (data == null || data.getData() == null) {
            Timber.d("No intent data received");
            return;
        }

        Uri deepLink = data.getData();
        String vendorOrderReferenceVal = deepLink.getQueryParameter(VENDOR_ORDER_REFERENCE_KEY);
        RechargePaymentStatusType paymentStatusType = null;
        try {
            // valueOf throws IllegalArgumentException for an unknown status name and
            // NullPointerException when the parameter is missing; both are caught and leave the
            // status null.
            paymentStatusType = RechargePaymentStatusType.valueOf(deepLink.getQueryParameter(STATUS_TYPE_KEY));
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        // Example: a link with statusType=FAILED, or with no vendorOrderReference, takes the else
        // branch and shows pay_error instead of calling the server.
        if (!TextUtils.isEmpty(vendorOrderReferenceVal) && RechargePaymentStatusType.SUCCESS.equals(paymentStatusType)) {
            verifyPayUResult(vendorOrderReferenceVal);
        }else{
            Toast.makeText(getApplicationContext(), R.string.pay_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A PayU redirect that returns to this activity as a new intent is handled here rather than in
     * init.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLinkingResult(intent);
    }

    @Override
    protected void init() {
        // Both extras may be null; mode checks use "1".equals(type), so a null type simply matches
        // no branch.
        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");

        //for payU credit card payment
        payUViewModel = ViewModelProviders.of(this, InjectorUtils.providePayUViewModelFactory(getApplicationContext())).get(PayUViewModel.class);

        // Registered here, before any payment starts, so a payu_success broadcast sent while the
        // web payment runs is not missed.
        registerBroad();

    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.deposit_recharge_title));
        findViewById(R.id.btn_confirm_pay).setOnClickListener(this);
        findViewById(R.id.recharge_agreement_click).setOnClickListener(this);

        // The intent title replaces the default title set just above.
        baseTitleText.setText(title);

        rechargeEdit = (EditText) findViewById(R.id.recharge_content_edit);
        // Empty-field font size; twHint switches between this and the large size as text appears
        // or disappears.
        rechargeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs_Small));
        rechargeEdit.setHint(getString(R.string.recharge_amount));
        // The checkboxes must be looked up before the watcher is added and before setCbValue runs,
        // since both dereference them.
        setupCbAmount();
        rechargeEdit.addTextChangedListener(twHint);
        rechargeAmountDescription = (TextView) findViewById(R.id.recharge_amount_description);

        // The deposit mode requires the deposit extra to be a numeric string, because it is parsed
        // directly with parseDouble.
        if ("1".equals(type)) {
            // Disabling the field before setText matters: twHint only resets the checkboxes and
            // clears payMoney when the field is enabled, so the deposit amount survives the
            // programmatic text change.
            rechargeEdit.setEnabled(false);
            rechargeAmountDescription.setVisibility(View.GONE);
            payMoney = getIntent().getStringExtra("deposit");
            rechargeEdit.setText(CommonUtils.DoubleRetainTwo(Double.parseDouble(payMoney)));
        } else if ("2".equals(type)) {
            rechargeEdit.setEnabled(true);
            rechargeAmountDescription.setVisibility(View.VISIBLE);
        } else if ("3".equals(type)) {
            rechargeEdit.setEnabled(false);
            rechargeAmountDescription.setVisibility(View.VISIBLE);
            rechargeAmountDescription.setText(getString(R.string.member_recharge_description_text));
            getMemberType();
        }

        //set default checked value (balance only: deposit and membership pay their own amount)
        if ("2".equals(type)) {
            setCbValue(cbTwenty);
        }
        // PayU is the payment method used by the confirm button from here on.
        payType = PAYU_TYPE;
        // Must run after init has created payUViewModel, because the observer is attached to its
        // LiveData.
        subscribeUI();
    }

    private void registerBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("payu_success");
        payUBroadCast=new PayUBroadCast();
        // Filter on the single payu_success action handled by PayUBroadCast.
        registerPrivateReceiver(payUBroadCast, intentFilter);
    }

    /**
     * Observes PayU recharge responses produced by requestPayU, tied to this activity's lifecycle
     * so updates stop after destroy.
     */
    private void subscribeUI() {
        payUViewModel.getRechargeCardResponse().observe(this, new Observer<DataResponse<PaymentParamsBean>>() {
            @Override
            public void onChanged(@Nullable DataResponse<PaymentParamsBean> paramsBeanDataResponse) {
                // A null update carries nothing to act on, so neither the dialog state nor the UI
                // changes.
                if (paramsBeanDataResponse == null) {
                    return;
                }
                setDialogForStatus(paramsBeanDataResponse.status);
                Timber.d("DataStatus: %s", paramsBeanDataResponse.status);

                switch (paramsBeanDataResponse.status) {
                    case SUCCESS:
                        if (paramsBeanDataResponse.data != null) {
                            AutomaticRechargeResponseBean automaticRechargeResponse =  paramsBeanDataResponse.data.getAutomaticRechargeResponse();

                            // A parameters string takes precedence: it is stored in param for
                            // PayUBroadCast and opens the web payment page. The automatic recharge
                            // response is only consulted when parameters are absent.
                            if(paramsBeanDataResponse.data.getParameters()!=null){
                                param= paramsBeanDataResponse.data.getParameters();
                                startPayUWebActivity(param,RechargeActivity.this);
                            }else if(automaticRechargeResponse!=null) {
                                // Only SUCCESS, INPUT_ERROR and FAILED are handled; any other
                                // status leaves the screen unchanged.
                                switch (automaticRechargeResponse.getStatusType()) {
                                    case SUCCESS:
                                        // A vendor reference means the charge already went
                                        // through, so it is verified at once. Otherwise a secure
                                        // payment URL sends the rider to the browser, and the
                                        // result returns later through a deep link to onNewIntent.
                                        if (!TextUtils.isEmpty(automaticRechargeResponse.getVendorOrderReference())) {
                                            verifyPayUResult(automaticRechargeResponse.getVendorOrderReference());
                                        } else if (!TextUtils.isEmpty(automaticRechargeResponse.getSecurePaymentURL())) {
                                            showSecureRedirectActivity(automaticRechargeResponse.getSecurePaymentURL());
                                        }
                                        break;
                                    case INPUT_ERROR:
                                        Toast.makeText(getApplicationContext(), R.string.pay_error, Toast.LENGTH_LONG).show();
                                        Timber.d("INPUT_ERROR");
                                        break;
                                    case FAILED:
                                        Toast.makeText(getApplicationContext(), R.string.pay_error, Toast.LENGTH_LONG).show();
                                        Timber.d("FAILED");
                                        break;
                                }
                            }
                        }
                        break;
                    // Statuses other than SUCCESS and ERROR only update the dialog through
                    // setDialogForStatus above.
                    case ERROR:
                        CommonUtils.hintDialog(RechargeActivity.this, getResources().getString(R.string.pay_error));
                        break;
                }

            }
        });
    }

    /**
     * Opens the URL with whatever handles ACTION_VIEW; this screen then waits for the deep link
     * back in onNewIntent.
     */
    private void showSecureRedirectActivity(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * 获取会员价格列表，并设置充值金额
     */
    private void getMemberType() {
        //显示滚轮
        RequestDialog.show(RechargeActivity.this);
        // If no token is stored, the literal string "null" is sent as the token.
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "30007");
        params.put("token", sp.getString("token", "null"));
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        PersonalService mService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = mService.getMemberType(params);
        // Asynchronous request; the progress dialog shown above is dismissed in both callbacks.
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                //隐藏滚轮
                RequestDialog.dismiss(RechargeActivity.this);
                JSONObject body = response.body();
                // A null body, as with an error status or an unparseable response, is turned into
                // an HttpException and sent through onFailure, so every failure uses the same
                // error path.
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    // A missing code or data field throws JSONException, which is only logged; the
                    // dialog has already been dismissed, so the screen is left with no amount.
                    int code = body.getInt("code");
                    if (code == 200) {
                        JSONArray jsonArray = body.getJSONArray("data");
                        // Each array element is converted back to a JSON string and mapped onto
                        // LongRentPriceBean by Gson.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            LongRentPriceBean longRentPriceBean = gson.fromJson(((JSONObject) jsonArray.get(i)).toString(),
                                    LongRentPriceBean.class);
                            list.add(longRentPriceBean);
                        }
                        // Called only after all rows are added, so the scan sees the full
                        // response.
                        setViewValue();
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                //隐藏滚轮
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * Picks the row whose unit_type is "3"; if several match, the last one wins. Example: rows
     * [unit 1, price 5] and [unit 3, price "30"] set typeID to the second row's id and payMoney to
     * the formatted 30. If nothing matches, typeID and payMoney keep their previous values.
     */
    private void setViewValue() {
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if ("3".equals(list.get(i).getUnit_type())) {
                    typeID = list.get(i).getId();
                    payMoney = CommonUtils.DoubleRetainTwo(Double.parseDouble(list.get(i).getPrice()));
                    rechargeEdit.setText(payMoney);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Lets BaseActivity handle its own clicks first.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.recharge_agreement_click:
                Intent intent = new Intent(RechargeActivity.this, UserGuideWebActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.btn_confirm_pay:
                // The deposit amount is fixed by the intent, so it is paid without the checks used
                // for mode 2.
                if ("1".equals(type)) {
                    if (payType == 1) {
                        requestPayPalToken();
                    } else if (payType == 2) {
                        startVisaActivity();
                    } else if (payType == PAYU_TYPE) {
                        requestPayU();
                    }
                } else if ("2".equals(type)) {
                    // With no checkbox selected payMoney is empty, so the typed text becomes the
                    // amount.
                    if (TextUtils.isEmpty(payMoney)) {
                        payMoney = rechargeEdit.getText().toString().trim();
                    }

                    // A non-numeric string leaves money at 0. Example: "abc" gives 0 and is
                    // rejected below; "0.005" is also rejected; "0.01" passes.
                    double money = 0;
                    if (!TextUtils.isEmpty(payMoney)) {
                        try {
                            money = Double.parseDouble(payMoney);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Empty is checked before the minimum so each case shows its own message.
                    if (TextUtils.isEmpty(payMoney)) {
                        CommonUtils.hintDialog(RechargeActivity.this, getResources().getString(R.string.not_null));
                    } else {
                        if (money < 0.01) {
                            CommonUtils.hintDialog(RechargeActivity.this, getResources().getString(R.string.cannot_be_one));
                        } else {
                            if (payType == 1) {
                                requestPayPalToken();
                            } else if (payType == 2) {
                                startVisaActivity();
                            } else if (payType == PAYU_TYPE) {
                                requestPayU();
                            }
                        }
                    }

                } else if ("3".equals(type)) {
                    // The membership price comes from setViewValue and is paid without further
                    // validation.
                    if (payType == 1) {
                        requestPayPalToken();
                    } else if (payType == 2) {
                        startVisaActivity();
                    } else if (payType == PAYU_TYPE) {
                        requestPayU();
                    }
                }
                break;
            // Each preset box toggles through setCbValue, which also updates payMoney.
            case R.id.cbRechargeTen:
                setCbValue(cbTen);
                break;
            case R.id.cbRechargeTwenty:
                setCbValue(cbTwenty);
                break;
            case R.id.cbRechargeFifty:
                setCbValue(cbFifty);
                break;
            case R.id.cbRechargeHundred:
                setCbValue(cbHundred);
                break;
        }
    }

    private void setupCbAmount() {
        cbTen = (RechargeCheckbox) findViewById(R.id.cbRechargeTen);
        cbTwenty = (RechargeCheckbox) findViewById(R.id.cbRechargeTwenty);
        cbFifty = (RechargeCheckbox) findViewById(R.id.cbRechargeFifty);
        cbHundred = (RechargeCheckbox) findViewById(R.id.cbRechargeHundred);
    }

    /**
     * Unchecks every preset and clears payMoney. It runs before each new selection and whenever
     * the rider types in the enabled field, so a typed amount and a checked box never both apply.
     */
    private void resetCbAmount() {
        cbTen.getCbRecharge().setChecked(false);
        cbTwenty.getCbRecharge().setChecked(false);
        cbFifty.getCbRecharge().setChecked(false);
        cbHundred.getCbRecharge().setChecked(false);
        payMoney = "";
    }

    /**
     * Toggles one box. Example: twenty is checked and the rider taps twenty, so all boxes clear
     * and payMoney becomes "". Tapping fifty instead clears twenty, checks fifty and sets payMoney
     * to fifty's label.
     */
    private void setCbValue(RechargeCheckbox checkBox) {

        // The old state is read before resetCbAmount unchecks everything, because the toggle
        // decision depends on it.
        boolean isChecked = checkBox.getCbRecharge().isChecked();
        resetCbAmount();
        checkBox.getCbRecharge().setChecked(!isChecked);

        if (isChecked) {
            payMoney = "";
        } else {
            payMoney = checkBox.getTvAccountBalance().getText().toString();
        }

        // Clearing the field leaves payMoney intact, since twHint only resets on non-empty text;
        // this keeps the typed amount from competing with the box.
        rechargeEdit.setText("");
    }

    /**
     * 启动VisaActivity
     */
    private void startVisaActivity() {
        // Passes a mode and the data that mode needs (the continue flag, the amount or the
        // membership type id). This screen then finishes, so the card screen takes over the
        // payment.
        Intent intent = new Intent(RechargeActivity.this, AddCardActivity.class);
        if ("1".equals(type)) {
            intent.putExtra("mode", AddCardActivity.MODE_REGISTER);
            intent.putExtra("continue", "1");
        } else if ("2".equals(type)) {
            intent.putExtra("mode", AddCardActivity.MODE_RECHARGE);
            intent.putExtra("money", payMoney);
        } else if ("3".equals(type)) {
            intent.putExtra("mode", AddCardActivity.MODE_MEMBER_RECHARGE);
            intent.putExtra("typeId", typeID);
        }
        startActivity(intent);
        finish();
    }

    /**
     * 请求获取PayPal payPalToken
     */
    private void requestPayPalToken() {
        // Asks the server for a Braintree client token and amount for the current mode; the
        // response feeds startPayPal.
        RequestDialog.show(RechargeActivity.this);
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "40011");
        params.put("token", sp.getString("token", "null"));
        // The mode decides which payRequestType is sent and whether an amount or typeId goes with
        // it.
        if ("1".equals(type)) {
            params.put("payRequestType", "40001");
        } else if ("2".equals(type)) {
            params.put("payRequestType", "40002");
            params.put("amount", payMoney);
        } else if ("3".equals(type)) {
            params.put("payRequestType", "40004");
            params.put("typeId", typeID);
        }
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        PersonalService mService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = mService.getPayPalInfo(params);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                JSONObject body = response.body();
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = body.getInt("code");
                    if (code == 200) {
                        // The data object carries the token, amount and currency that startPayPal
                        // uses.
                        body = (JSONObject) body.get("data");
                        PayPalBean payPalBean = gson.fromJson(body.toString(), PayPalBean.class);
                        startPayPal(payPalBean);
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * 启动PayPal
     */
    private void startPayPal(PayPalBean payPalBean) {
        // The fragment is bound to this activity, so the PayPal result arrives in
        // onPaymentMethodNonceCreated. An invalid token throws InvalidArgumentException, which is
        // only logged and leaves no payment started.
        BraintreeFragment mBraintreeFragment = null;
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(this, payPalBean.getToken());
            PayPalRequest payPalRequest = new PayPalRequest(payPalBean.getAmount())
                    .currencyCode(payPalBean.getCurrency());
            PayPal.requestOneTimePayment(mBraintreeFragment, payPalRequest);
            Log.i(TAG, "onClick: 调起PayPal支付界面");
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Payer names are available only from a PayPalAccountNonce; any other nonce sends empty names
     * with the nonce.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        String nonce = paymentMethodNonce.getNonce();
        String firstName = "";
        String lastName = "";
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;
            firstName = payPalAccountNonce.getFirstName();
            lastName = payPalAccountNonce.getLastName();
        }
        Log.i(TAG, "onPaymentMethodNonceCreated: PayPal界面支付成功回调"
                + " firstName=" + firstName + " lastName=" + lastName);
        requestPayResult(nonce, firstName, lastName);
    }

    /**
     * 请求服务，通知支付处理结果
     *
     * @param nonce     PayPal回调返回的 nonce
     * @param firstName 账户名
     * @param lastName  账户名
     */
    private void requestPayResult(String nonce, String firstName, String lastName) {
        // Reports the nonce to the server, using the same mode-specific requestType, amount or
        // typeId as the token request.
        RequestDialog.show(RechargeActivity.this);
        Map<String, String> params = new HashMap<>();
        if ("1".equals(type)) {
            params.put("requestType", "40001");
        } else if ("2".equals(type)) {
            params.put("requestType", "40002");
            params.put("amount", payMoney);
        } else if ("3".equals(type)) {
            params.put("requestType", "40004");
            params.put("typeId", typeID);
        }
        params.put("token", sp.getString("token", "null"));
        params.put("payType", "4");
        params.put("paymentMethodNonce", nonce);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        PersonalService mService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = mService.getPayPalResult(params);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                JSONObject body = response.body();
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = body.getInt("code");
                    if (code == 200) {
                        String payResult = body.getString("data");
                        // Data "1" means paid: the deposit mode just closes, while balance and
                        // membership modes first broadcast recharge_pay_success. Data "0" shows
                        // the server's error text; any other value does nothing.
                        if ("1".equals(payResult)) {
                            Log.i(TAG, "PayPal 支付成功okokokokokok");
                            if ("1".equals(type)) {
                                finish();
                            } else if ("2".equals(type) || "3".equals(type)) {
                                Intent intent = new Intent();
                                intent.setAction("recharge_pay_success");
                                sendBroadcast(intent);
                                finish();
                            }
                        } else if ("0".equals(payResult)) {
                            Log.i(TAG, "PayPal 支付失败!!!!!!!!!!!!");
                            String error = body.getString("error");
                            CommonUtils.hintDialog(RechargeActivity.this, error);
                        }
                    } else if (code == 40001) {
                        CommonUtils.hintDialog(RechargeActivity.this, getResources().getString(R.string.pay_error));
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }


    /**
     * Converts payMoney to BigDecimal, so "20" becomes 20. Non-numeric text is caught and logged
     * and no request is made. The reply arrives in the subscribeUI observer.
     */
    private void requestPayU() {
        try {
            BigDecimal paymentAmount = new BigDecimal(payMoney);
            payUViewModel.rechargeCard(paymentAmount);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Confirms a PayU order with the server. The reference comes from a deep link, an automatic
     * recharge response or the broadcast, and is sent as tradeNo.
     */
    private void verifyPayUResult(String param) {
        RequestDialog.show(RechargeActivity.this);
        Map<String, String> params = new HashMap<>();

        params.put("requestType", "40006");
        params.put("token", sp.getString("token", "null"));
        params.put("tradeNo", param);
        params.put("payType", "12");


        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        PersonalService mService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = mService.getVerifyPayU(params);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                JSONObject body = response.body();
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = body.getInt("code");
                    if (code == 200) {
                        String payResult = body.getString("data");
                        // Only data "1" closes the screen and broadcasts recharge_pay_success; any
                        // other value is just logged, leaving the rider here.
                        if ("1".equals(payResult)) {
                            Timber.i("onResponse: PayU payment successful");
                            Intent intent = new Intent();
                            intent.setAction("recharge_pay_success");
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Log.i(TAG, "onResponse: PayU 支付失败！！！");
                        }
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * 充值文字改变监听
     */

    private TextWatcher twHint = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Empty text gets the small hint font, and any text gets the large amount font.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.length() == 0) {
                rechargeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs_Small));
            } else {
                rechargeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fs_XXXLarge));
                if (rechargeEdit.isEnabled()) {// typed by the rider; deposit/membership amounts are set by code
                    resetCbAmount();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected int getContentViewId() {
        // Layout that must contain every view id looked up in initView and setupCbAmount.
        return R.layout.activity_recharge;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroad in init.
        unregisterReceiver(payUBroadCast);
    }



    /**
     * Pulls the order reference out of param, expecting ORDER_REF= to appear before &ORDER_DATE.
     * Example: "...ORDER_REF=ABC123&ORDER_DATE=..." yields "ABC123", which is then verified. If
     * param is empty or lacks either marker, the broadcast is ignored.
     */
    private class PayUBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("payu_success".equals(intent.getAction())){
                if (!TextUtils.isEmpty(param) && param.contains("ORDER_REF=") && param.contains("&ORDER_DATE")){
                    int start = param.indexOf("ORDER_REF=");
                    int end = param.indexOf("&ORDER_DATE");
                    String orderRef = param.substring(start + "ORDER_REF=".length(), end);
                    verifyPayUResult(orderRef);
                }
            }
        }
    }

}
