/*
 * Pairs a list of CardBean entries with a CardListUserInfoBean and stores both as given, with no
 * copying or validation.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;
import java.util.List;

public class CardInfoBean implements Serializable {

    /**
     * cardList : CardBean
     */
    private List<CardBean> cardList;
    private CardListUserInfoBean userInfo;

    public List<CardBean> getCardList() {
        return cardList;
    }

    public void setCardList(List<CardBean> cardList) {
        this.cardList = cardList;
    }

    public CardListUserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(CardListUserInfoBean cardListUserInfoBean) {
        this.userInfo = cardListUserInfoBean;
    }

    @Override
    public String toString() {
        // Unset fields print as "null" through string concatenation, so this does not throw when
        // called before either setter.
        return "CardInfoBean{" + "cardList" + cardList + "," + "cardListUserInfoBean=" + userInfo + "}";
    }
}
