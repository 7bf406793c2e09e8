/*
 * Holds thirteen string fields of a user record, each with a plain getter and setter, plus a
 * toString that lists them all. It is serializable, and nothing in it parses, converts or
 * validates a value. Callers therefore own the format of every field, including the score and the
 * two dates.
 */
package com.zenraren.aperider.features.personal.bean;

import java.io.Serializable;

public class UserVoBean implements Serializable {
    private String cityId;
    /**
     * Kept apart from authStatus; the bean never derives one from the other, so the two must be
     * set separately and can disagree.
     */
    private String authStatusStr;
    private String cityName;
    private String uId;
    /**
     * The score and both date fields are plain strings, so their format and any comparison or
     * arithmetic are left to whoever fills or reads them.
     */
    private String credit_score;
    private String nickName;
    private String register_date;
    private String invite_code;
    private String headUrl;
    private String industryId;
    private String authStatus;
    private String login_date;

    /**
     * These accessors appear before the phone field is declared. Java permits this because
     * declaration order inside a class does not limit which members a method can use.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Declared after its accessors, but like every other field here it starts as null when the
     * bean is built.
     */
    private String phone;

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getAuthStatusStr() {
        return authStatusStr;
    }

    public void setAuthStatusStr(String authStatusStr) {
        this.authStatusStr = authStatusStr;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Named getuId and setuId after the field uId, matching PersonalUserInfoBean.
     */
    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    public String getCredit_score() {
        return credit_score;
    }

    public void setCredit_score(String credit_score) {
        this.credit_score = credit_score;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRegister_date() {
        return register_date;
    }

    public void setRegister_date(String register_date) {
        this.register_date = register_date;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    public String getLogin_date() {
        return login_date;
    }

    public void setLogin_date(String login_date) {
        this.login_date = login_date;
    }

    @Override
    public String toString() {
        // Prints phone first and then the other twelve fields in declaration order. Null fields
        // appear as "null" instead of throwing.
        return "UserVoBean{" +
                "phone=" + phone + "," +
                "cityId=" + cityId + "," +
                "authStatusStr=" + authStatusStr + "," +
                "cityName=" + cityName + "," +
                "uId=" + uId + "," +
                "credit_score=" + credit_score + "," +
                "nickName=" + nickName + "," +
                "register_date=" + register_date + "," +
                "invite_code=" + invite_code + "," +
                "headUrl=" + headUrl + "," +
                "industryId=" + industryId + "," +
                "authStatus=" + authStatus + "," +
                "login_date=" + login_date +
                "}";
    }
}
