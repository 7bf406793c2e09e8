/*
 * Builds one ApiService on first use and returns that same instance afterwards. The method is
 * synchronized so that two threads making the first call cannot build two clients. Requests go to
 * BuildConfig.NEW_ENDPOINT_URL with 20-second connect, read and write timeouts. Bodies are
 * converted with Gson, and the RxJava2 adapter lets ApiService methods return RxJava 2 types.
 */
package com.zenraren.aperider.data.api;

import com.zenraren.aperider.BuildConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 新接口（REST）的 Retrofit 客户端，token 由 ApiService 各方法的请求头传入
 */
public class RetrofitClient {
    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(BuildConfig.NEW_ENDPOINT_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }
}
