/*
 * Holds a membership end time as an unparsed string.
 */
package com.zenraren.aperider.features.personal.bean;

public class MemberBean {
    private String end_time;

    public String getEnd_time() {
        return end_time;
    }
}
