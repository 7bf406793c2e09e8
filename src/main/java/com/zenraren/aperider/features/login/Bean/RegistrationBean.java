/*
 * Result of a real-name registration: a result flag, a new token and the deposit, all read-only
 * strings.
 */
package com.zenraren.aperider.features.login.Bean;

/**
 * 实名注册结果 (20005 type 1)
 */
public class RegistrationBean {
    private String result;
    private String token;
    private String deposit;

    public String getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public String getDeposit() {
        return deposit;
    }
}
