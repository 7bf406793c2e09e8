/*
 * Retrofit declarations for the map and bike requests, each returning a Call whose body is parsed
 * as a JSONObject. All but getRoute share the "app/bike" path, with only GET or POST telling them
 * apart. What the server does therefore depends on the parameters the caller puts in the map,
 * which @QueryMap sends in the URL query string even for the POST methods.
 */
package com.zenraren.aperider.features.googlemap.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Paths are relative and resolve against the base URL of whichever Retrofit instance creates this
 * interface.
 */
public interface MapService {

    /*0. 获取路线*/
    @GET("json")
    Call<JSONObject> getRoute(@QueryMap Map<String, String> map);

    /*1. 获取电车信息*/
    @GET("app/bike")
    Call<JSONObject> getBike(@QueryMap Map<String, String> map);

    /*2. 开始骑行*/
    @POST("app/bike")
    Call<JSONObject> runStart(@QueryMap Map<String, String> map);

    /*3. 结束骑行*/
    @POST("app/bike")
    Call<JSONObject> runEnd(@QueryMap Map<String, String> map);

    /*4. 订阅自行车*/
    @POST("app/bike")
    Call<JSONObject> subscribeBike(@QueryMap Map<String, String> map);

    /*5. 开锁*/
    @POST("app/bike")
    Call<JSONObject> unlocking(@QueryMap Map<String, String> map);

    /*6. 关锁*/
    @POST("app/bike")
    Call<JSONObject> closeUnlocking(@QueryMap Map<String, String> map);

    /*7. 获取停车点*/
    @GET("app/bike")
    Call<JSONObject> getStopArea(@QueryMap Map<String, String> map);

    /*8. 修改骑行路线*/
    @POST("app/bike")
    Call<JSONObject> updateBikeWay(@QueryMap Map<String, String> map);

    /*9. 取消订阅的自行车*/
    @POST("app/bike")
    Call<JSONObject> cancelSubscribeBike(@QueryMap Map<String, String> map);

    /*10. 解锁*/
    @GET("app/bike")
    Call<JSONObject> deblocking(@QueryMap Map<String, String> map);

    /*11. 行程详情*/
    @GET("app/bike")
    Call<JSONObject> getBikeUseInfo(@QueryMap Map<String, String> map);
}
