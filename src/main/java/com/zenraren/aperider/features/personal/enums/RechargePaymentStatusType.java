/*
 * Lists the three outcomes AutomaticRechargeResponseBean.statusType can hold.
 */
package com.zenraren.aperider.features.personal.enums;

public enum RechargePaymentStatusType {

    SUCCESS,
    FAILED,
    INPUT_ERROR
}
