/*
 * Read-only holder for the user part of a card-list reply: name, email, address and a nested
 * UserVoBean. With only private fields and getters, values can only arrive through a
 * reflection-based deserializer.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

/**
 * 用户详情 (20008 的 userInfo)
 */
public class CardListUserInfoBean implements Serializable {
    private String firstname;
    private String lastname;
    private String email;
    private String address;
    private UserVoBean userVo;

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public UserVoBean getUserVo() {
        return userVo;
    }

    /**
     * Null fields print as the text null; userVo is printed through string concatenation, so its
     * own toString decides that part.
     */
    @Override
    public String toString() {
        return "CardListUserInfoBean{" +
                "firstname=" + firstname + "," +
                "lastname=" + lastname + "," +
                "email=" + email + "," +
                "address=" + address + "," +
                "userVo=" + userVo +
                "}";
    }
}
