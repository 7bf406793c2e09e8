/*
 * Ties each membership constant to a fixed int code from 0 to 2, read through getMembershipType.
 */
package com.zenraren.aperider.features.personal.enums;

public enum MembershipType {

    NOT_PAID(0),
    PAID(1),
    FREE(2);

    private final int membershipType;

    MembershipType(int membershipType) {
        this.membershipType = membershipType;
    }

    public int getMembershipType() {
        return membershipType;
    }
}
