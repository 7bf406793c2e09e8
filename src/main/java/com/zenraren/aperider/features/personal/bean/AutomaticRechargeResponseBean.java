/*
 * Carries one payment outcome: a status drawn from RechargePaymentStatusType plus a vendor order
 * reference, a message and a payment URL. All four fields are independent and serializable with
 * the bean. Nothing links or checks them, so callers decide which fields matter for each status.
 */
package com.zenraren.aperider.features.personal.bean;

import com.zenraren.aperider.features.personal.enums.RechargePaymentStatusType;

import java.io.Serializable;

public class AutomaticRechargeResponseBean implements Serializable {

    private String vendorOrderReference;

    /**
     * Has no default and stays null until set, so readers must handle null as well as the three
     * enum constants.
     */
    private RechargePaymentStatusType statusType;

    private String paymentMessage;

    /**
     * Stored exactly as given; the bean does not check that it is non-null or a well-formed URL.
     */
    private String securePaymentURL;

    public String getVendorOrderReference() {
        return vendorOrderReference;
    }

    public void setVendorOrderReference(String vendorOrderReference) {
        this.vendorOrderReference = vendorOrderReference;
    }

    public RechargePaymentStatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(RechargePaymentStatusType statusType) {
        this.statusType = statusType;
    }

    public String getPaymentMessage() {
        return paymentMessage;
    }

    public void setPaymentMessage(String paymentMessage) {
        this.paymentMessage = paymentMessage;
    }

    public String getSecurePaymentURL() {
        return securePaymentURL;
    }

    public void setSecurePaymentURL(String securePaymentURL) {
        this.securePaymentURL = securePaymentURL;
    }
}
