/*
 * Read-only payment session data: a token with its amount and currency, all kept as strings.
 */
package com.zenraren.aperider.features.personal.bean;

/**
 * PayPal 支付信息 (40011)
 */
public class PayPalBean {
    private String token;
    private String amount;
    private String currency;

    public String getToken() {
        return token;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
