/*
 * Maps two card brands to fixed display strings, which getCardTypeValue returns.
 */
package com.zenraren.aperider.features.personal.enums;

public enum CardType {
    VISA("Visa"),
    MASTERCARD("Mastercard");

    private final String cardTypeValue;

    CardType(String cardType) {
        this.cardTypeValue = cardType;
    }

    public String getCardTypeValue() {
        return cardTypeValue;
    }
}
