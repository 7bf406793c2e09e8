/*
 * Holds a balance amount and lists of user cards and memberships, which Gson maps from the JSON
 * keys amount, cards and memberships.
 */
package com.zenraren.aperider.features.personal.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class UserBalanceBean implements Serializable {

    @SerializedName("amount")
    private BigDecimal amount;
    @SerializedName("cards")
    private ArrayList<UserCardBean> cards;
    @SerializedName("memberships")
    private ArrayList<MembershipBean> memberships;

    /**
     * Converts to double for callers and returns 0 when amount is unset, so an absent amount reads
     * the same as a zero balance; doubleValue can also lose BigDecimal precision.
     */
    public double getAmount() {
        return amount != null ? amount.doubleValue() : 0;
    }

    /**
     * Takes a BigDecimal while the getter returns a double, so a value does not round-trip
     * unchanged through this pair.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ArrayList<UserCardBean> getCards() {
        return cards;
    }

    public void setCards(ArrayList<UserCardBean> cards) {
        this.cards = cards;
    }

    public ArrayList<MembershipBean> getMemberships() {
        return memberships;
    }

    public void setMemberships(ArrayList<MembershipBean> memberships) {
        this.memberships = memberships;
    }
}
