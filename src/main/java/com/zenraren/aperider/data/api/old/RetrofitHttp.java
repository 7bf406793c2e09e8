/*
 * Builds Retrofit instances against the release endpoint, all sharing one OkHttpClient builder
 * with 20-second timeouts. A Chuck HTTP-inspection interceptor is added to that builder once. The
 * integer passed to getRetrofit chooses the response converter. Calls are synchronized because
 * they change the shared static builder.
 */
package com.zenraren.aperider.data.api.old;

import android.content.Context;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.utils.converter.JsonConverterFactory;
import com.readystatesoftware.chuck.ChuckInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHttp {
    /**
     * Passing the URL through server() lets the aperider.server system property redirect it, the
     * same way as the BuildConfig endpoints.
     */
    public static final String GOOGLE_ROUTE_URL = BuildConfig.server("https://maps.googleapis.com/maps/api/directions/");


    /**
     * This builder is static and mutable. buildClient adds an interceptor to it, so every client
     * built from it afterwards carries that interceptor.
     */
    public static final OkHttpClient.Builder client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS);


    public synchronized static Retrofit getRetrofit(int type, Context context) {

        // Each call builds a new OkHttpClient from the shared builder rather than reusing one
        // client.
        OkHttpClient okHttpClient = buildClient(context);
        return new Retrofit.Builder()
                .baseUrl(BuildConfig.ENDPOINT_URL)
                .client(okHttpClient)
                .addConverterFactory(createFactory(type))
                .build();
    }

    /**
     * 共用的 client 只加一次 Chuck 拦截器（用应用的 Context），再构建 OkHttpClient
     */
    public synchronized static OkHttpClient buildClient(Context context) {
        // Checking for an empty interceptor list keeps repeated calls from stacking one more Chuck
        // interceptor each time. The application context is used so the interceptor does not hold
        // on to an Activity.
        if (client.interceptors().isEmpty()) {
            client.addInterceptor(new ChuckInterceptor(context.getApplicationContext()));
        }
        return client.build();
    }

    /**
     * 构建转换器，type为0时用Json转换器，否则用gson转换器
     *
     * @return 转换器
     */
    private static Converter.Factory createFactory(int type) {
        // Any value other than 0 (for example 1 or -1) falls through to Gson.
        if (type == 0) {
            return JsonConverterFactory.create();
        }
        return GsonConverterFactory.create();
    }

}
