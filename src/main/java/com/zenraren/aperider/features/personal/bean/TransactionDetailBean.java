/*
 * One transaction row: type code, its display text, date and amount, all strings with getters
 * only.
 */
package com.zenraren.aperider.features.personal.bean;

/**
 * 交易明细（20016）的一项
 */
public class TransactionDetailBean {
    private String typeStr;
    private String date;
    private String amount;
    private String type;

    public String getTypeStr() {
        return typeStr;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
