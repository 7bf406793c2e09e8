/*
 * A saved card: nullable Long id, masked number text and a default flag. The JSON key default is a
 * Java keyword, so SerializedName maps it onto isDefault.
 */
package com.zenraren.aperider.features.personal.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 已保存的支付卡 (card/{id}, user/balance)
 */
public class UserCardBean implements Serializable {

    @SerializedName("id")
    private Long id;
    @SerializedName("mask")
    private String mask;
    @SerializedName("default")
    private boolean isDefault;

    public Long getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
