/*
 * Declares the Retrofit endpoints the app calls for image upload, regions, verification and
 * invitation codes, registration, login, version checks, password reset, deposits, payment, avatar
 * updates and image download. Retrofit turns each method into an HTTP request against the base URL
 * of the Retrofit instance that creates the proxy. Callers get back a Call that they must enqueue
 * or execute. Most methods take their parameters as a string map, sent either as query parameters
 * or, where marked form-encoded, as a url-encoded form body.
 */
package com.zenraren.aperider.features.login.service;

import com.zenraren.aperider.features.googlemap.BaseBean;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Several methods share one path, such as other, app/user and app/pay, and differ only in the
 * verb, the encoding and the map contents the caller supplies.
 */
public interface LoginService {
    // 图片上传
    @POST("app/upload")
    @Multipart
    Call<JSONObject> uploadImage(@Query("requestType") String requestType, @Query("token") String token,
                                 @Part MultipartBody.Part img);

    // 获取地区列表
    @GET("other")
    Call<JSONObject> getRegions(@QueryMap Map<String, String> map);

    // 获取验证码
    @GET("other")
    Call<JSONObject> getVerificationCode(@QueryMap Map<String, String> map);

    // 验证邀请码
    @POST("app/user")
    Call<BaseBean> friendInvitationCode(@QueryMap Map<String, String> map);

    // 实名注册
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> autonymRegister(@FieldMap Map<String, String> map);

    // 登录
    @FormUrlEncoded
    @POST("app/login")
    Call<JSONObject> login(@FieldMap Map<String, String> map);

    // 获取版本信息
    @GET("other")
    Call<JSONObject> getVersion(@QueryMap Map<String, String> map);

    //重置新的登录密码
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> resetNewPassword(@FieldMap Map<String, String> map);

    //获取图片接口
    @GET
    Call<ResponseBody> bannerUrl(@Url String url);

    // 获取押金
    @GET("app/pay")
    Call<JSONObject> getCashPledge(@QueryMap Map<String, String> map);

    // 支付
    @POST("app/pay")
    Call<JSONObject> stripePay(@QueryMap Map<String, String> map);

    // 修改用户头像地址
    @FormUrlEncoded
    @POST("app/user")
    Call<JSONObject> updateUserHead(@FieldMap Map<String, String> map);//@FormUrlEncoded拼接的字符串不用进行UrlEncode了

}
