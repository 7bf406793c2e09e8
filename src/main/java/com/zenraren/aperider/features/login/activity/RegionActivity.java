/*
 * Loads the region list from the server, shows it with the caller's previous choice marked, and
 * returns the tapped region to the caller. The caller passes the old position as "index". The
 * result comes back under RESULT_CODE with a "regionBean" extra that also records its list
 * position.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.adapter.RegionNameAdapter;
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

public class RegionActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Request code for callers to start this screen with; RESULT_CODE is what this screen sets on
     * its result.
     */
    public static final int REQUEST_CODE = 201;
    public static final int RESULT_CODE = 202;
    private static final String TAG = "--RegionActivity--";

    private ListView listView;
    private List<RegionBean> list = new ArrayList<>();
    private RegionNameAdapter regionNameAdapter;

    /**
     * -1 means no preselection, but init replaces it with the "index" extra, which defaults to 0,
     * so without an extra the first region is marked.
     */
    private int defaultIndex = -1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_region;
    }

    @Override
    protected void init() {
        // Read here and applied only once the region list has loaded, in setAdapter.
        defaultIndex = getIntent().getIntExtra("index", 0);
    }

    @Override
    protected void initView() {
        baseTitleText.setVisibility(View.GONE);
        baseLogo.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.region_list);
        listView.setOnItemClickListener(this);
        requestRegion();
    }

    /**
     * 请求注册大区数据
     */
    private void requestRegion() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "50005");
        // The region query sends a fixed industryType of 9 and, unlike the payment calls, no login
        // token.
        map.put("industryType", "9");
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(LoginService.class)
                .getRegions(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(RegionActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                // Cleared before refilling so a repeat load does not append
                                // duplicates.
                                list.clear();
                                JSONArray array = jsonObject.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = (JSONObject) array.get(i);
                                    RegionBean regionBean = gson.fromJson(obj.toString(), RegionBean.class);
                                    list.add(regionBean);
                                }
                                // Only the first successful load creates the adapter and applies
                                // the default selection.
                                setAdapter();
                            }else {
                                CommonUtils.onFailure(RegionActivity.this,code,TAG);
                            }
                            // Runs after both success and server-error codes, so an empty or
                            // failed list hides the ListView instead of showing a blank list.
                            if (list.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(RegionActivity.this);
                        CommonUtils.serviceError(RegionActivity.this, t);
                    }
                });
    }

    /**
     * 设置adapter
     */
    private void setAdapter() {
        // The adapter is created once around the shared list; the default mark is set before the
        // adapter is built, so it shows on the first draw.
        if (regionNameAdapter == null) {
            //设置初始化默认选择
            if (defaultIndex != -1 && defaultIndex < list.size()) {
                list.get(defaultIndex).setSelect(true);
            }
            regionNameAdapter = new RegionNameAdapter(RegionActivity.this, list);
            listView.setAdapter(regionNameAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RegionBean regionBean = list.get(position);
        // Records the tapped position in the bean so the caller gets it together with the region.
        regionBean.setIndex(position);
        Intent intent = new Intent();
        // The bean travels as an intent extra, so RegionBean must be Serializable or Parcelable
        // for putExtra to accept it.
        intent.putExtra("regionBean", regionBean);
        // Returns RESULT_CODE (202), not RESULT_OK, so callers must compare against this constant.
        setResult(RESULT_CODE, intent);
        finish();
    }
}
