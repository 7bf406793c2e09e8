/*
 * Retrofit endpoint declarations for payment-card, balance and PayU payment calls. Each method
 * sends the login token in a "token" header and returns a Single that emits one parsed response or
 * an error. The paths are relative and resolve against the base URL of whichever Retrofit instance
 * builds this interface.
 */
package com.zenraren.aperider.data.api;

import com.zenraren.aperider.features.personal.bean.PaymentParamsBean;
import com.zenraren.aperider.features.personal.bean.UserBalanceBean;
import com.zenraren.aperider.features.personal.bean.UserCardBean;

import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * The card id goes into the path. POST makes that card the default, DELETE below removes it,
     * and both reply with the user's card list.
     */
    @POST("card/{cardID}")
    Single<List<UserCardBean>> setDefaultCard(@Header("token") String token, @Path("cardID") Long cardID);

    @DELETE("card/{cardID}")
    Single<List<UserCardBean>> deleteCard(@Header("token") String token, @Path("cardID") Long cardID);

    @GET("user/balance")
    Single<UserBalanceBean> getUserBalance(@Header("token") String token);

    @POST("payment/payu/card")
    Single<PaymentParamsBean> getAddCardParams(@Header("token") String token);

    /**
     * The recharge amount is sent as the "amount" query parameter, not in a body.
     */
    @POST("payment/payu/recharge")
    Single<PaymentParamsBean> getRechargeParams(@Header("token") String token, @Query("amount") BigDecimal amount);
}
