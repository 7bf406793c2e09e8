/*
 * Groups a member string with a PersonalUserInfoBean and a PersonalUseInfoBean; unlike the other
 * beans here it does not implement Serializable.
 */
package com.zenraren.aperider.features.personal.bean;

public class PersonalCenterBean {
    private String member;
    private PersonalUserInfoBean userInfo;
    private PersonalUseInfoBean useInfo;

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public PersonalUserInfoBean getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(PersonalUserInfoBean personalUserInfoBean) {
        this.userInfo = personalUserInfoBean;
    }

    public PersonalUseInfoBean getUseInfo() {
        return useInfo;
    }

    public void setUseInfo(PersonalUseInfoBean personalUseInfoBean) {
        this.useInfo = personalUseInfoBean;
    }

    @Override
    public String toString() {
        // Calls toString() on both nested beans directly, so it throws NullPointerException if
        // userInfo or useInfo is unset; member is not part of the output.
        return "PersonalCenterBean{" +
                "," +
                "userInfo=" + userInfo.toString() + "," +
                "useInfo=" + useInfo.toString() +
                "}";
    }
}
