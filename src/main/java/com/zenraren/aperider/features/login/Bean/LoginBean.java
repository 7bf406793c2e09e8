/*
 * Login response data, filled by Gson in LoginActivity and exposed through getters only. isAdmin
 * is a string, and LoginActivity turns "1" into a stored boolean.
 */
package com.zenraren.aperider.features.login.Bean;

/**
 * 登录返回的用户信息 (10001 / 10002)
 */
public class LoginBean {
    private String uId;
    private String nickName;
    private String industryId;
    private String token;
    private String authStatus;
    private String isRegister; //"1" 新注册
    private String isAdmin; //"1" 管理员

    public String getuId() {
        return uId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIndustryId() {
        return industryId;
    }

    public String getToken() {
        return token;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public String getIsRegister() {
        return isRegister;
    }

    public String getIsAdmin() {
        return isAdmin;
    }
}
