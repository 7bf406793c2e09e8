/*
 * Sends requests through the app's Retrofit client from RetrofitHttp.getRetrofit to ServerTest's
 * server, and checks that each answer arrives parsed as an org.json JSONObject with the expected
 * code and data. The enqueue helper waits with waitUntil until the callback has stored either the
 * body or the failure, and rethrows a failure as an AssertionError.
 */
package com.zenraren.aperider.utils;

import com.zenraren.aperider.ServerTest;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.service.PersonalService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A request through the app's own RetrofitHttp and JsonConverterFactory reaches the stand-in and parses. */
public class JsonConverterFactoryTest extends ServerTest {

    private JSONObject enqueue(Call<JSONObject> call) {
        final AtomicReference<Object> result = new AtomicReference<>();
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                result.set(response.body());
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                result.set(t);
            }
        });
        waitUntil(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            // Wrapping keeps the network or conversion error as the cause, so the test fails with
            // that error instead of with a ClassCastException at the return.
            throw new AssertionError((Throwable) result.get());
        }
        return (JSONObject) result.get();
    }

    @Test
    public void areaCodes_comeBackAsJsonObject() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "50003");
        JSONObject body = enqueue(RetrofitHttp.getRetrofit(0, RuntimeEnvironment.getApplication())
                .create(LoginService.class).getRegions(map));

        assertEquals(200, body.getInt("code"));
        JSONArray data = body.getJSONArray("data");
        assertTrue(data.length() > 0);
        // The server must return at least one region, and that region's phone_code must be digits
        // only, so "86" passes while "+86" fails.
        assertTrue(data.getJSONObject(0).getString("phone_code").matches("[0-9]+"));
    }

    @Test
    public void formRequest_withUnknownToken_answersTheCodeOnFailureTakesForAnExpiredLogin() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20002");
        map.put("token", "not-a-token");
        map.put("headUrl", "http://127.0.0.1/head.png");
        JSONObject body = enqueue(RetrofitHttp.getRetrofit(0, RuntimeEnvironment.getApplication())
                .create(LoginService.class).updateUserHead(map));

        // The unknown token must come back as the app's CommonUtils.CODE_TOKEN_INVALID in a normal
        // body, not as a transport failure, which enqueue would turn into an AssertionError.
        assertEquals(CommonUtils.CODE_TOKEN_INVALID, body.getInt("code"));
    }

    @Test
    public void versionCheck_ofThisBuild_offersTheNewerApk() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20021");
        map.put("token", signIn("40712345678"));
        map.put("versionCode", CommonUtils.getVersionCode(RuntimeEnvironment.getApplication()));
        JSONObject body = enqueue(RetrofitHttp.getRetrofit(0, RuntimeEnvironment.getApplication())
                .create(PersonalService.class).getNewVersion(map));

        // Pins this build's version code to "67", so changing the build's version code makes this
        // test fail until this value is changed to match.
        assertEquals("67", map.get("versionCode"));
        assertEquals(200, body.getInt("code"));
        // The apk link has to point at the test server itself, since its url must begin with
        // server.url().
        assertTrue(body.getJSONObject("data").getString("url").startsWith(server.url()));
    }
}
