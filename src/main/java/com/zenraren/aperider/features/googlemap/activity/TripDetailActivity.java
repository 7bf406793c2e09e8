/*
 * Shows the summary of a finished bike trip and lets the rider pay for it when it is still unpaid.
 * init copies one of three serialized trip objects, chosen by the "type" extra, into shared string
 * fields, and initViewData puts them on screen; a status of "0" opens a PayDialog whose choice
 * comes back through confirmClick. Each payment route ends either in a server check that calls
 * sendUpdateBroad or in a "pay_success"/"payu_success" broadcast handled by BikePayBroad, and both
 * send "trip_list_update_data" and close the screen. The map waits for onMapReady and then a
 * single AMap location fix before it draws the route. Sharing joins a map snapshot with a capture
 * of the bottom panel.
 */
package com.zenraren.aperider.features.googlemap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.PolyUtil;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.bean.EndBike;
import com.zenraren.aperider.features.googlemap.bean.FinishBikeState;
import com.zenraren.aperider.features.googlemap.overlay.TripDetailOverlay;
import com.zenraren.aperider.features.login.activity.AddCardActivity;
import com.zenraren.aperider.features.personal.activity.PayUWebActivity;
import com.zenraren.aperider.features.personal.bean.DealDetailsBean;
import com.zenraren.aperider.features.personal.bean.MyRewardsBean;
import com.zenraren.aperider.features.personal.bean.PayPalBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.PayDialog;
import com.zenraren.aperider.utils.RequestDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as its own map, location, pay-dialog and Braintree nonce listener, so every asynchronous
 * result comes back into methods of this activity and works on the same fields.
 */
public class TripDetailActivity extends BaseActivity implements OnMapReadyCallback, AMapLocationListener, PayDialog.ConfirmBtn, PaymentMethodNonceCreatedListener {

    /**
     * Filled once by initViewData from the string fields below.
     */
    private TextView txBikeNumber, tripStartTime, tripEndTime, txDistance, txDuration, txEnergy, txCarbon, discountCouponText;
    /**
     * Display values copied from the chosen trip object. startTime and endTime are built by
     * setStartAndEndTime. distance and energy are later parsed as doubles, so they must hold
     * numeric text.
     */
    private String bikeNumber, startTime, endTime, distance, duration, energy, carBon;
    /**
     * At most one of these three objects is read, depending on type.
     */
    private FinishBikeState bikeState = null;
    private EndBike endBike = null;
    private DealDetailsBean dealDetailsBean = null;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Only 1, 2 and 3 select a trip extra. Any other value leaves every trip field null.
     */
    private int type = 0;
    /**
     * The value "0" makes initViewData open the payment dialog.
     */
    private String status = null;
    private MapView mapView;
    private TripDetailOverlay overlayLine;
    /**
     * Encoded polyline of the ride. When it is empty, setBikeLine draws start and end markers
     * instead.
     */
    private String bikeLine = null;
    /**
     * Decimal text that setBikeLine and onLocationChanged parse with Double.parseDouble. They are
     * skipped while empty.
     */
    private String startLat = null, startLng = null, endLat = null, endLng = null;
    /**
     * Stays null when the trip carries no coupon, and then discountCouponText is hidden.
     */
    private MyRewardsBean couponVo = null;
    private LinearLayout ll_bottom;
    /**
     * Measured by the one-shot layout listener in initView and used by myShot as the crop height.
     * It stays 0 until the first layout pass.
     */
    private int bottomHeight = 0;
    private BikePayBroad bikePayBroad;
    /**
     * Null until onMapReady, so the share button does nothing before the map is ready.
     */
    private GoogleMap mMap = null;
    private double curLat = 0.00, curLng = 0.00;
    /**
     * Full PayU parameter string from requestPayU. BikePayBroad later pulls the trade number out
     * of it, so it must still hold that string when "payu_success" arrives.
     */
    private String param;
    private static final String TAG = "TripDetail";
    /**
     * When non-empty, its text replaces any coupon text in discountCouponText.
     */
    private String wayStr;
    public static final int DELAY_MILIS = 1000;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trip_detail;
    }

    @Override
    protected void init() {
        // Defaults to 0 when the extra is absent, and then none of the branches below runs.
        type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            bikeState = (FinishBikeState) getIntent().getSerializableExtra("finishBikeState");

            if (bikeState != null) {
                bikeNumber = bikeState.getTradeVo().getBikeUseVo().getNumber();
                // The trip times are multiplied by 1000 before formatting, so a value of 3600
                // becomes 3600000 milliseconds. Long.parseLong throws on text that is null or not
                // numeric.
                setStartAndEndTime(Long.parseLong(bikeState.getTradeVo().getBikeUseVo().getStartTime()) * 1000
                        , Long.parseLong(bikeState.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                distance = bikeState.getTradeVo().getBikeUseVo().getDistance();
                duration = bikeState.getTradeVo().getBikeUseVo().getDuration();
                energy = bikeState.getTradeVo().getBikeUseVo().getCalorie();
                // carBon receives the trade amount. That amount is shown in txCarbon and also
                // passed to PayDialog as the sum to pay.
                carBon = bikeState.getTradeVo().getAmount();
                status = bikeState.getTradeVo().getStatus();
                bikeLine = bikeState.getTradeVo().getBikeUseVo().getOrbit();
                startLat = bikeState.getTradeVo().getBikeUseVo().getStartLat();
                startLng = bikeState.getTradeVo().getBikeUseVo().getStartLng();
                endLat = bikeState.getTradeVo().getBikeUseVo().getEndLat();
                endLng = bikeState.getTradeVo().getBikeUseVo().getEndLng();
                // Copied only when present, so couponVo keeps its null default otherwise.
                if (bikeState.getCouponVo() != null) {
                    couponVo = bikeState.getCouponVo();
                }
                // An empty wayStr leaves the field null, and initViewData then keeps the coupon
                // text.
                if (!TextUtils.isEmpty(bikeState.getTradeVo().getWayStr())){
                    wayStr = bikeState.getTradeVo().getWayStr();
                }
            }
        } else if (type == 2) {
            endBike = (EndBike) getIntent().getSerializableExtra("endBike");

            if (endBike != null) {
                bikeNumber = endBike.getTradeVo().getBikeUseVo().getNumber();
                setStartAndEndTime(Long.parseLong(endBike.getTradeVo().getBikeUseVo().getStartTime()) * 1000
                        , Long.parseLong(endBike.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                distance = endBike.getTradeVo().getBikeUseVo().getDistance();
                duration = endBike.getTradeVo().getBikeUseVo().getDuration();
                energy = endBike.getTradeVo().getBikeUseVo().getCalorie();
                carBon = endBike.getTradeVo().getAmount();
                status = endBike.getTradeVo().getStatus();
                bikeLine = endBike.getTradeVo().getBikeUseVo().getOrbit();
                startLat = endBike.getTradeVo().getBikeUseVo().getStartLat();
                startLng = endBike.getTradeVo().getBikeUseVo().getStartLng();
                endLat = endBike.getTradeVo().getBikeUseVo().getEndLat();
                endLng = endBike.getTradeVo().getBikeUseVo().getEndLng();
                if (endBike.getCouponVo() != null) {
                    couponVo = endBike.getCouponVo();
                }
                if (!TextUtils.isEmpty(endBike.getTradeVo().getWayStr())){
                    wayStr = endBike.getTradeVo().getWayStr();
                }
            }
        } else if (type == 3) {
            dealDetailsBean = (DealDetailsBean) getIntent().getSerializableExtra("dealDetailsBean");
            if (dealDetailsBean != null) {
                bikeNumber = dealDetailsBean.getTradeVo().getBikeUseVo().getNumber();
                setStartAndEndTime(Long.parseLong(dealDetailsBean.getTradeVo().getBikeUseVo().getStartTime()) * 1000
                        , Long.parseLong(dealDetailsBean.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                distance = dealDetailsBean.getTradeVo().getBikeUseVo().getDistance();
                duration = dealDetailsBean.getTradeVo().getBikeUseVo().getDuration();
                energy = dealDetailsBean.getTradeVo().getBikeUseVo().getCalorie();
                carBon = dealDetailsBean.getTradeVo().getAmount();
                status = dealDetailsBean.getTradeVo().getStatus();
                bikeLine = dealDetailsBean.getTradeVo().getBikeUseVo().getOrbit();
                startLat = dealDetailsBean.getTradeVo().getBikeUseVo().getStartLat();
                startLng = dealDetailsBean.getTradeVo().getBikeUseVo().getStartLng();
                endLat = dealDetailsBean.getTradeVo().getBikeUseVo().getEndLat();
                endLng = dealDetailsBean.getTradeVo().getBikeUseVo().getEndLng();
                if (dealDetailsBean.getCouponVo() != null) {
                    couponVo = dealDetailsBean.getCouponVo();
                }
                if (!TextUtils.isEmpty(dealDetailsBean.getTradeVo().getWayStr())){
                    wayStr = dealDetailsBean.getTradeVo().getWayStr();
                }
            }
        }
        // Registered for every type, which lets onDestroy always unregister the same receiver.
        registerBroad();
    }

    /**
     * 开始和结束时间设置
     *
     * @param start time
     * @param end   time
     */
    private void setStartAndEndTime(long start, long end) {
        // "hh" is the 12-hour clock in the device time zone, so 14:05 formats as "02:05". The AM
        // or PM word is added separately: the am string when CommonUtils.getAmOrPm returns 0,
        // otherwise the pm string, upper-cased and joined through the double_text format.
        SimpleDateFormat sdfShowTime = new SimpleDateFormat("hh:mm");
        if (CommonUtils.getAmOrPm(start) == 0) {
            startTime = String.format(getString(R.string.double_text), sdfShowTime.format(new Date(start)), getString(R.string.am).toUpperCase());
        } else {
            startTime = String.format(getString(R.string.double_text), sdfShowTime.format(new Date(start)), getString(R.string.pm).toUpperCase());
        }
        if (CommonUtils.getAmOrPm(end) == 0) {
            endTime = String.format(getString(R.string.double_text), sdfShowTime.format(new Date(end)), getString(R.string.am).toUpperCase());
        } else {
            endTime = String.format(getString(R.string.double_text), sdfShowTime.format(new Date(end)), getString(R.string.pm).toUpperCase());
        }
    }

    /**
     * Listens for the two payment-result actions that BikePayBroad handles.
     */
    private void registerBroad() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pay_success");
        filter.addAction("payu_success");
        bikePayBroad = new BikePayBroad();
        registerPrivateReceiver(bikePayBroad, filter);
    }

    @Override
    protected void initView() {
        // Before the views are built, these stored keys are reset to empty strings in the two
        // preference stores.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_red_bike_area_id", "");
        editor.apply();

        SharedPreferences.Editor sharedPreferences = shared.edit();
        sharedPreferences.putString("update_lat", "");
        sharedPreferences.putString("update_lng", "");
        sharedPreferences.apply();


        baseTitleText.setText(getString(R.string.title_activity_trip_detail));

        findViewById(R.id.btn_share).setOnClickListener(this);
        discountCouponText = findViewById(R.id.discount_coupon_text);

        ll_bottom = findViewById(R.id.ll_bottom);
        txBikeNumber = findViewById(R.id.tx_bike_number);
        tripStartTime = findViewById(R.id.trip_start_time);
        tripEndTime = findViewById(R.id.trip_end_time);
        txDistance = findViewById(R.id.trip_detail_distance);
        txDuration = findViewById(R.id.trip_detail_duration);
        txEnergy = findViewById(R.id.trip_detail_energy);
        txCarbon = findViewById(R.id.trip_detail_carbon);

        // The listener removes itself on its first call, so bottomHeight is captured once, from
        // the first completed layout.
        ll_bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ll_bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                bottomHeight = ll_bottom.getHeight();
                int bottomWidth = ll_bottom.getWidth();
            }
        });
        // Runs after init, which has already filled the string fields it displays.
        initViewData();
    }

    private void initViewData() {
        txBikeNumber.setText(bikeNumber);

        tripStartTime.setText(startTime);
        tripEndTime.setText(endTime);

        // The distance is divided by 1000 before formatting, so "2350" becomes 2.35 and is then
        // formatted by CommonUtils.DoubleRetainOne. A null distance, which happens when no trip
        // object was read, makes parseDouble throw.
        double tmp = Double.parseDouble(distance) / 1000;
        txDistance.setText(CommonUtils.DoubleRetainOne(tmp));
        txDuration.setText(duration);
        txEnergy.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(energy)));
        txCarbon.setText(carBon);

        // PayDialog gets this activity as its ConfirmBtn, so the rider's choice arrives in
        // confirmClick.
        if ("0".equals(status)) {
            new PayDialog(this, this, carBon, 0);
        }

        if (couponVo != null) {
            discountCouponText.setVisibility(View.VISIBLE);
            String type = couponVo.getCouponVo().getType();
            String text = couponVo.getCouponVo().getName();
            String value = couponVo.getCouponVo().getValue();
            // The coupon value is turned into a whole percentage by multiplying by 100 and cutting
            // off the fraction, so "0.8" shows as 80%.
            if ("1".equals(type)) {//折扣券
                int discount = (int) (Double.parseDouble(value) * 100);
                discountCouponText.setText(text + " " + getResources().getString(R.string.discount) + discount + "%");
            } else if ("2".equals(type)) {
                // The raw value comes first, followed by the in_use_cost_two string.
                discountCouponText.setText(text + " " + value + getResources().getString(R.string.in_use_cost_two));
            } else if ("3".equals(type)) {//免费骑行
                discountCouponText.setText(text + " " + getResources().getString(R.string.this_free));
            } else if ("4".equals(type)) {//免费骑行
                discountCouponText.setText(text + " " + getResources().getString(R.string.this_free));
            }
        } else {
            discountCouponText.setVisibility(View.GONE);
        }

        // Shown even when there is no coupon, and it overwrites the coupon text set above.
        if (!TextUtils.isEmpty(wayStr)) {
            discountCouponText.setVisibility(View.VISIBLE);
            discountCouponText.setText(wayStr);
        }
    }

    /**
     * First step of the PayPal route. It asks the server for client data, decodes the "data"
     * object with Gson into a PayPalBean and hands it to startPayPal.
     */
    private void requestPayPalToken() {
        RequestDialog.show(TripDetailActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40011");
        // When no token is stored, the literal text "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("payRequestType", "40003");
        PersonalService personal = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class);
        Call<JSONObject> verifyDealsService = personal.getPayPalInfo(map);
        verifyDealsService.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                JSONObject object = response.body();

                // A null body, for example an unparsed or empty response, shows the generic error
                // and stops here.
                if(object == null) {
                    CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.default_error_message));
                    return;
                }

                Gson gson = new GsonBuilder().create();
                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        JSONObject data = (JSONObject) object.get("data");
                        PayPalBean bean = gson.fromJson(data.toString(), PayPalBean.class);
                        startPayPal(bean);
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }

    /**
     * 调起PayPal支付界面
     *
     * @param bean
     */
    private void startPayPal(PayPalBean bean) {
        // BraintreeFragment.newInstance attaches to this activity with the server token, and
        // PayPal.requestOneTimePayment starts the PayPal flow for the bean's amount and currency.
        // The result arrives in onPaymentMethodNonceCreated because this class is the nonce
        // listener. A bad token raises InvalidArgumentException, which is only printed, with no
        // message to the user.
        BraintreeFragment mBraintreeFragment;
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(TripDetailActivity.this, bean.getToken());
            PayPalRequest request = new PayPalRequest(bean.getAmount())
                    .currencyCode(bean.getCurrency());
            PayPal.requestOneTimePayment(mBraintreeFragment, request);
            Log.i(TAG, "onClick: 调起PayPal支付界面");
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // The first and last names stay empty unless the nonce is a PayPalAccountNonce.
        String nonce = paymentMethodNonce.getNonce();
        String firstName = "";
        String lastName = "";
        if (paymentMethodNonce instanceof PayPalAccountNonce) {
            PayPalAccountNonce payPalAccountNonce = (PayPalAccountNonce) paymentMethodNonce;

            // Access additional information
            firstName = payPalAccountNonce.getFirstName();
            lastName = payPalAccountNonce.getLastName();
        }
        Log.i(TAG, "onPaymentMethodNonceCreated: PayPal界面支付成功回调");
        requestPayResult(nonce, firstName, lastName);
    }

    /**
     * Sends the PayPal nonce to the server to settle the trip. A "data" of "1" calls
     * sendUpdateBroad, which closes the screen, and "0" shows the server's "error" text. Any other
     * data value does nothing visible.
     */
    private void requestPayResult(String nonce, String firstName, String lastName) {
        RequestDialog.show(TripDetailActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40003");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "4");
        map.put("paymentMethodNonce", nonce);
        map.put("firstName", firstName);
        map.put("lastName", lastName);
        PersonalService personal = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class);
        Call<JSONObject> verifyDealsService = personal.getPayPalResult(map);
        verifyDealsService.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                JSONObject object = response.body();

                if(object == null) {
                    CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.default_error_message));
                    return;
                }

                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String data = object.getString("data");
                        if ("1".equals(data)) {
                            Log.i(TAG, "PayPal 支付成功okokokokokok");
                            sendUpdateBroad();
                        } else if ("0".equals(data)) {
                            Log.i(TAG, "PayPal 支付失败!!!!!!!!!!!!");
                            String error = object.getString("error");
                            CommonUtils.hintDialog(TripDetailActivity.this, error);
                        }
                    } else if (code == 40001) {
                        CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.pay_error));
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }

    /**
     * 请求PayU支付参数
     * 支付请求返回的参数是当前支付的全部参数，直接掉页面进入加载一个页面地址就完成支付
     */
    private void requestPayU() {
        // The PayU route. The server answer is opened in PayUWebActivity, and its result comes
        // back later as a "payu_success" broadcast.
        RequestDialog.show(TripDetailActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40003");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "12");
        PersonalService personal = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class);
        Call<JSONObject> verifyDealsService = personal.getPayUInfo(map);
        verifyDealsService.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                JSONObject object = response.body();

                if(object == null) {
                    CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.default_error_message));
                    return;
                }

                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        // Saved in the field, not only passed on, because BikePayBroad needs it
                        // later to find the trade number.
                        param = object.getString("data");
                        Intent intent = new Intent(TripDetailActivity.this, PayUWebActivity.class);
                        intent.putExtra(PayUWebActivity.PAYU_PARAM_KEY, param);
                        startActivity(intent);
                    } else if (code == 40001) {
                        CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.pay_error));
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }

    /**
     * 验证PayU支付结果
     */
    private void verifyPayUResult(String tradeNo) {
        // Asks the server whether the PayU trade succeeded. A "data" of "1" refreshes the trip
        // list and closes the screen. Any other value is only logged, and the screen stays open.
        RequestDialog.show(TripDetailActivity.this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40006");
        map.put("token", sp.getString("token", "null"));
        map.put("tradeNo", tradeNo);
        map.put("payType", "12");
        PersonalService personal = RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class);
        Call<JSONObject> verifyDealsService = personal.getVerifyPayU(map);
        verifyDealsService.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                JSONObject object = response.body();

                if(object == null) {
                    CommonUtils.hintDialog(TripDetailActivity.this, getResources().getString(R.string.default_error_message));
                    return;
                }

                try {
                    int code = object.getInt("code");
                    if (code == 200) {
                        String data = object.getString("data");
                        if ("1".equals(data)) {
                            Timber.i("onResponse: PayU success");
                            sendUpdateBroad();
                        } else {
                            Timber.i("onResponse: PayU failed payment");
                        }
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }


    /**
     * Called by PayDialog. 1 starts PayPal, 2 opens AddCardActivity with mode 3, and 3 starts
     * PayU. Any other value is ignored.
     */
    @Override
    public void confirmClick(int status) {
        if (status == 1) {//PayPal支付
            requestPayPalToken();

        } else if (status == 2) {//信用卡支付
            Intent intent = new Intent(TripDetailActivity.this, AddCardActivity.class);
            intent.putExtra("mode", 3);
            startActivity(intent);
        } else if (status == 3) {//PayU支付
            requestPayU();
        }

    }

    /**
     * Tells listeners of "trip_list_update_data" to reload, then closes this screen.
     */
    private void sendUpdateBroad() {
        Intent intent = new Intent();
        intent.setAction("trip_list_update_data");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int vId = view.getId();
        // GoogleMap.snapshot works asynchronously, so sharing starts inside the callback. The
        // bitmap is passed on even when it is null, and its state is only logged.
        if (vId == R.id.btn_share) {
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    showShare(null,bitmap);
                    if (bitmap == null){
                        Timber.i("null");
                    }else{
                        Timber.i("ok");
                    }
                }
            };
            if (mMap != null) {
                mMap.snapshot(callback);
            }

        }
    }

    /**
     * 分享功能
     * @param platformToShare
     * @param bitmap
     */
    private void showShare(String platformToShare, Bitmap bitmap) {
        // When platformToShare is null no platform is preset, so the share dialog lets the user
        // pick one.
        final OnekeyShare oks = new OnekeyShare();

        if (platformToShare != null) {
            oks.setPlatform(platformToShare);
        }
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setText("");
        // The map snapshot and the bottom-panel capture are combined, saved to the gallery, and
        // the saved image path is what gets shared.
        oks.setImagePath(CommonUtils.saveImageToGallery(this, CommonUtils.combineBitmap(bitmap, myShot())));
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * 截图
     *
     * @return
     */
    private Bitmap myShot() {
        // Copies the bottom strip of the window, bottomHeight rows high and the full display
        // width, from the decor view's drawing cache. For a display 1920 high with bottomHeight
        // 400, the crop covers rows 1520 to 1919. Bitmap.createBitmap rejects a height of 0, so
        // this depends on the layout listener having already run.
        View view = getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();// Rect(0, 0, 0, 0)
        view.getWindowVisibleDisplayFrame(rect);// 获得当前窗口中可视区的域，此区域不包含标题栏
        // 截屏起始点的x坐标
        int x = 0;
        // 窗口可视区的顶部y坐标
        int y = rect.top;
        // 获取设备屏幕分辨率
        Display display = getWindowManager().getDefaultDisplay();
        int widthDpi = display.getWidth();
        int heightDpi = display.getHeight();
        View dView = getWindow().getDecorView();
        dView.setDrawingCacheEnabled(true);
        // 只截取底部 ll_bottom 高度的区域
        Bitmap bitmap = Bitmap.createBitmap(dView.getDrawingCache(), x, heightDpi - bottomHeight, widthDpi,
                bottomHeight);
        // The cache is released once the crop has been copied into a new bitmap.
        dView.destroyDrawingCache();

        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The MapView needs its own onCreate with the saved state before getMapAsync. The
        // GoogleMap itself only arrives later, in onMapReady.
        super.onCreate(savedInstanceState);
        mapView = (MapView) findViewById(R.id.mapview);
        // Creates a MapView
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap from the MapView, it can support multiple maps on a single UI
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        // The map is stored first, because setupMap and the location callbacks read mMap.
        this.mMap = mMap;
        setupMap();
        initLocation();
        // overlayLine draws the decoded route on this same map in setBikeLine.
        overlayLine = new TripDetailOverlay(this.mMap);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Needs to call MapView.onStart()
        mapView.onStart();
    }

    /**
     * Each lifecycle step is forwarded to the MapView, which does not follow the activity
     * lifecycle on its own.
     */
    @Override
    protected void onResume() {
        // Needs to call MapView.onResume()
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Needs to call MapView.onPause()
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Needs to call MapView.onStop()
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Needs to call MapView.onDestroy()
        mapView.onDestroy();
        // The location client only exists once onMapReady has run, hence the null check.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        // Pairs with registerBroad, which init always calls.
        unregisterReceiver(bikePayBroad);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs to call MapView.onSaveInstanceState(outState) to save the map current state.
        mapView.onSaveInstanceState(outState);
    }

    private void setupMap() {
        // 隐藏指北针
        mMap.getUiSettings().setCompassEnabled(false);

    }

    private void setBikeLine() {
        // A non-empty orbit is decoded as an encoded polyline, drawn, and the camera is zoomed to
        // fit it. Otherwise only the start and end markers are placed, and each only when both of
        // its coordinates are present.
        if (!TextUtils.isEmpty(bikeLine)) {
            List<LatLng> latLngs = PolyUtil.decode(bikeLine);
            if (latLngs != null) {
                overlayLine.setPoints(latLngs);
                overlayLine.addToMap();
                overlayLine.zoomToSpan();
            }
        } else {//显示起始和终点标记
            if (!TextUtils.isEmpty(startLat) && !TextUtils.isEmpty(startLng)) {
                mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_start))
                        .position(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng))));
            }
            if (!TextUtils.isEmpty(endLat) && !TextUtils.isEmpty(endLng)) {
                mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_end))
                        .position(new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng))));
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null location is ignored, and then the route is never drawn.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                curLat = aMapLocation.getLatitude();
                curLng = aMapLocation.getLongitude();
                Timber.i("onLocationChanged: 移动到中心位置");
                // The camera moves to the user's position first, then to the trip start when one
                // is known, so the start wins. setBikeLine may move it again by zooming to the
                // polyline.
                setMapShow(new LatLng(curLat, curLng));
                if (!TextUtils.isEmpty(startLat) && !TextUtils.isEmpty(startLng)) {
                    setMapShow(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)));
                }

                Timber.i("onLocationChanged: lat=%s",curLat);
                Timber.i("onLocationChanged: lng=%s",curLng);
                setBikeLine();
            } else {
                Timber.e("location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                mLocationClient.stopLocation();
                setBikeLine();
            }
        }
    }

    protected void setMapShow(LatLng latLng) {
        // Centres on the point at zoom level 17, with no animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
        mMap.moveCamera(cameraUpdate);
    }

    private void initLocation() {
        // 初始化定位
        mLocationClient = new AMapLocationClient(this);
        // 初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        // 设置定位监听
        mLocationClient.setLocationListener(this);
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // With setOnceLocation(true), a single fix is delivered, so this interval has no lasting
        // effect.
        mLocationOption.setInterval(BaseMapActivity.POSITIONING_INTERVAL);// 设置发送定位请求的时间间隔,最小值为1000，如果小于1000，按照1000算
        mLocationOption.setOnceLocation(true);// 设置是否只定位一次,默认为false
        mLocationOption.setNeedAddress(true);// 设置是否返回逆地理地址信息。默认是true
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();// 开始定位
    }

    /**
     * Handles payment results sent by other screens while this trip is on display.
     */
    private class BikePayBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("pay_success".equals(intent.getAction())) {
                // The received intent is reused with its action changed, so any extras it carries
                // go out with the trip-list update.
                intent.setAction("trip_list_update_data");
                sendBroadcast(intent);
                finish();
            } else if ("payu_success".equals(intent.getAction())) {
                // The trade number is the text between "ORDER_REF=" and "&ORDER_DATE". Adding 10
                // skips the length of "ORDER_REF=", so "ORDER_REF=A17&ORDER_DATE" gives "A17".
                // When either marker is missing, nothing is verified.
                if (!TextUtils.isEmpty(param) && param.contains("ORDER_REF=") && param.contains("&ORDER_DATE")) {
                    int startIndex = param.indexOf("ORDER_REF=");
                    int endIndex = param.indexOf("&ORDER_DATE");
                    String tradeNo = param.substring(startIndex + 10, endIndex);
                    verifyPayUResult(tradeNo);
                }
            }
        }
    }

}
