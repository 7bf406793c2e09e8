/*
 * Wraps the payment ApiService calls so callers need neither the token nor threading. The login
 * token is read once from the given SharedPreferences when the repository is built, and every
 * request sends that value. Each method returns a Single that subscribes on the network scheduler
 * and delivers its result on the main scheduler, so callers can update views directly in their
 * callbacks.
 */
package com.zenraren.aperider.data.repositories;

import android.content.SharedPreferences;

import com.zenraren.aperider.data.api.ApiService;
import com.zenraren.aperider.features.personal.bean.PaymentParamsBean;
import com.zenraren.aperider.features.personal.bean.UserBalanceBean;
import com.zenraren.aperider.features.personal.bean.UserCardBean;
import com.zenraren.aperider.utils.schedulers.MainScheduler;
import com.zenraren.aperider.utils.schedulers.NetworkScheduler;

import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.List;

public class PayURepository {
    private ApiService apiService;
    private MainScheduler mainScheduler;
    private NetworkScheduler networkScheduler;
    /**
     * Copied once at construction. A login or logout afterwards does not change it, so a new
     * repository is needed to pick up a new token.
     */
    private String token;

    public PayURepository(ApiService apiService, MainScheduler mainScheduler, NetworkScheduler networkScheduler, SharedPreferences sp) {
        this.apiService = apiService;
        this.mainScheduler = mainScheduler;
        this.networkScheduler = networkScheduler;
        // With null preferences, or no "token" key, the token stays null and requests are built
        // with a null token header value.
        if (sp != null) {
            token = sp.getString("token", null);
        }
    }

    /**
     * 添加卡参数
     */
    public Single<PaymentParamsBean> getAddCardParams() {
        // The returned Single is cold, so no request is sent until a caller subscribes. Each
        // subscription sends the request again.
        return apiService.getAddCardParams(token)
                .subscribeOn(networkScheduler.asRxScheduler())
                .observeOn(mainScheduler.asRxScheduler())
                ;
    }

    /**
     * 现金充值参数
     */
    public Single<PaymentParamsBean> getRechargeParams(BigDecimal amount) {
        // The amount is passed to the API unchanged. Any check on its sign or scale is left to the
        // server.
        return apiService.getRechargeParams(token, amount)
                .subscribeOn(networkScheduler.asRxScheduler())
                .observeOn(mainScheduler.asRxScheduler())
                ;
    }

    /**
     * 用户余额
     */
    public Single<UserBalanceBean> getUserBalance() {
        return apiService.getUserBalance(token)
                .subscribeOn(networkScheduler.asRxScheduler())
                .observeOn(mainScheduler.asRxScheduler())
                ;
    }

    /**
     * 设置新卡为默认支付卡
     */
    public Single<List<UserCardBean>> setDefaultCard(Long cardID) {
        // On success the Single emits the card list returned by the server, which callers can use
        // to refresh their view in place of their old copy.
        return apiService.setDefaultCard(token, cardID)
                .subscribeOn(networkScheduler.asRxScheduler())
                .observeOn(mainScheduler.asRxScheduler())
                ;
    }

    /**
     * 删除支付卡
     */
    public Single<List<UserCardBean>> deleteCard(Long cardID) {
        // Same threading as the other calls: the request runs on the network scheduler and the
        // result and any error arrive on the main scheduler.
        return apiService.deleteCard(token, cardID)
                .subscribeOn(networkScheduler.asRxScheduler())
                .observeOn(mainScheduler.asRxScheduler())
                ;
    }


}
