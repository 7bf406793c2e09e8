/*
 * Holds eight string fields of a user profile, each with a plain getter and setter and no
 * conversion or validation. A toString lists every field.
 */
package com.zenraren.aperider.features.personal.bean;

public class PersonalUserInfoBean {
    private String authStatus;
    private String industryId;
    /**
     * Kept as a String, so any parsing, formatting or arithmetic on the amount is left to callers.
     */
    private String money;
    private String nickName;
    private String phone;
    private String uId;
    private String headUrl;
    /**
     * The underscore name carries through to getInvite_code and setInvite_code.
     */
    private String invite_code;

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    public String getMoney() {
        return money;
    }

    /**
     * The parameter is named balance but it writes the money field read by getMoney.
     */
    public void setMoney(String balance) {
        this.money = balance;
    }

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The lower-case u after get comes from the field name uId and is matched by setuId.
     */
    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    @Override
    public String toString() {
        // Lists all eight fields in declaration order. Unset fields print as "null" rather than
        // throwing.
        return "PersonalUserInfoBean{" +
                "authStatus=" + authStatus + "," +
                "industryId=" + industryId + "," +
                "money=" + money + "," +
                "nickName=" + nickName + "," +
                "phone=" + phone + "," +
                "uId=" + uId + "," +
                "headUrl=" + headUrl + "," +
                "invite_code=" + invite_code +
                "}";
    }
}
