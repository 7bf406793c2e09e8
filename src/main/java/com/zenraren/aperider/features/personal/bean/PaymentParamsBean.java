/*
 * Carries payment parameters as one string plus an automatic-recharge response object. The
 * SerializedName annotations pin the JSON keys for Gson, so renaming the Java fields leaves the
 * keys unchanged.
 */
package com.zenraren.aperider.features.personal.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PayU 支付参数 (payment/payu/card, payment/payu/recharge)
 */
public class PaymentParamsBean implements Serializable {

    @SerializedName("parameters")
    private String parameters;
    @SerializedName("automaticRechargeResponse")
    private AutomaticRechargeResponseBean automaticRechargeResponse;

    public String getParameters() {
        return parameters;
    }

    public AutomaticRechargeResponseBean getAutomaticRechargeResponse() {
        return automaticRechargeResponse;
    }
}
