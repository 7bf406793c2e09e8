/*
 * Shows a list of regions fetched from the server and hands the one the user taps back to the
 * activity that opened it. initView registers the list's click listener and starts the request.
 * The asynchronous callback turns each element of the response's "data" array into a RegionsBean,
 * appends it to the list field and binds an adapter over that same list. A tap reads the bean at
 * the tapped position from that list, returns it under "regionsBean" with result code
 * AREA_CODE_RESULT, and closes the screen.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.Bean.RegionsBean;
import com.zenraren.aperider.features.login.adapter.RegionsAdapter;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AreaCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "===AreaCodeActivity===";
    /**
     * Shared by the adapter and onItemClick, so a position reported by the list view indexes
     * straight into this list.
     */
    private List<RegionsBean> list = new ArrayList<>();
    private RegionsAdapter regionsAdapter;
    /**
     * The caller matches this result code together with its own request code before reading the
     * extra.
     */
    public static final int AREA_CODE_RESULT = 105;
    private ListView regionsList;

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.countries_and_regions));
        regionsList = (ListView) findViewById(R.id.regions_list);
        regionsList.setOnItemClickListener(this);
        requestRegions();
    }

    private void requestRegions() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "50003");
        Retrofit retrofit = RetrofitHttp.getRetrofit(0, getApplicationContext());
        retrofit.create(LoginService.class).getRegions(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AreaCodeActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject object = response.body();
                if (object == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = object.getInt("code");
                    // Only code 200 fills the list. Other codes go to CommonUtils.onFailure, and a
                    // JSONException is only printed, so the list stays empty in both cases.
                    if (code == 200) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is turned back into JSON text and parsed by Gson
                            // into a RegionsBean.
                            RegionsBean bean = gson.fromJson(((JSONObject) jsonArray.get(i)).toString(), RegionsBean.class);
                            list.add(bean);
                        }
                        setAdapter(list);
                    } else {
                        CommonUtils.onFailure(AreaCodeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AreaCodeActivity.this);
                CommonUtils.serviceError(AreaCodeActivity.this, t);
            }
        });
    }

    private void setAdapter(List<RegionsBean> list) {
        // The adapter is created and attached only on the first call; later calls leave the
        // existing adapter in place.
        if (regionsAdapter == null) {
            regionsAdapter = new RegionsAdapter(this, list);
            regionsList.setAdapter(regionsAdapter);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent();
        // The caller reads this extra with getSerializableExtra under the same key.
        intent.putExtra("regionsBean", list.get(position));
        setResult(AREA_CODE_RESULT, intent);
        finish();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_area_code;
    }
}
