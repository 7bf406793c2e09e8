/*
 * Declares Retrofit calls against three paths, app/user, app/bike and app/pay. Many methods share
 * the same HTTP method and path and differ only in the parameter map the caller passes. Every call
 * returns Call<JSONObject>, so the Retrofit instance needs a converter that produces org.json
 * objects, and callers parse each response themselves.
 */
package com.zenraren.aperider.features.personal.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface PersonalService {

    /**
     * Uses the same method and path as getPersonalCenterCardInfo, so the map's entries are the
     * only thing that tells the two requests apart.
     */
    @GET("app/user")
    Call<JSONObject> getPersonalCenterInfo(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> getPersonalCenterCardInfo(@QueryMap Map<String, String> map);

    /**
     * FormUrlEncoded is required for FieldMap, and it puts the map in the request body rather than
     * the query string.
     */
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> updateUserInfo(@FieldMap Map<String, String> map);

    @GET("app/bike")
    Call<JSONObject> getTripList(@QueryMap Map<String, String> map);

    @GET("app/bike")
    Call<JSONObject> getDealDetails(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> refreshToken(@QueryMap Map<String, String> map);

    /**
     * Although this is a POST, QueryMap sends the parameters in the query string and leaves the
     * body empty. The same holds for every other POST here except updateUserInfo.
     */
    @POST("app/bike")
    Call<JSONObject> submitOpinion(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> getRewards(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> getMyMoney(@QueryMap Map<String, String> map);

    @GET("app/bike")
    Call<JSONObject> getMyReportList(@QueryMap Map<String, String> map);

    @POST("app/user")
    Call<JSONObject> depositRefund(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> getTransactionDetail(@QueryMap Map<String, String> map);

    @GET("app/bike")
    Call<JSONObject> getMemberType(@QueryMap Map<String, String> map);

    @GET("app/user")
    Call<JSONObject> getNewVersion(@QueryMap Map<String, String> map);

    @GET("app/pay")
    Call<JSONObject> getPayPalInfo(@QueryMap Map<String, String> map);

    @POST("app/pay")
    Call<JSONObject> getPayPalResult(@QueryMap Map<String, String> map);

    @POST("app/pay")
    Call<JSONObject> getPayUInfo(@QueryMap Map<String, String> map);

    @POST("app/pay")
    Call<JSONObject> getVerifyPayU(@QueryMap Map<String, String> map);

}
