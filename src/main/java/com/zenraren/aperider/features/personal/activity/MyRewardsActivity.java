/*
 * Lists the user's rewards in a pull-to-refresh list that is loaded page by page. Pull-down
 * reloads page 1 and pull-up asks for the next page. requestRewards appends the parsed
 * MyRewardsBean items to the shared list, then setAdapter refreshes the view and picks the pull
 * mode. pageNo and isPullUpRefresh carry the paging state from the refresh callbacks to the
 * response, and a pull-up that fails or returns nothing steps pageNo back. Each request builds its
 * own Retrofit instance.
 */
package com.zenraren.aperider.features.personal.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.personal.adapter.MyRewardsAdapter;
import com.zenraren.aperider.features.personal.bean.MyRewardsBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.utils.converter.JsonConverterFactory;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase.Mode;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyRewardsActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "MyRewardsActivity";
    private TextView emptyText;
    private PullToRefreshListView myListView;

    private MyRewardsAdapter myRewardsAdapter;
    /**
     * Page to request, starting at 1; incremented before a pull-up and decremented when that page
     * fails or is empty.
     */
    private int pageNo = 1;
    /**
     * Shared with MyRewardsAdapter and changed in place; it is cleared only when page 1 arrives.
     */
    private List<MyRewardsBean> list = new ArrayList<>();
    /**
     * Marks whether the pending request came from a pull-up, which decides whether a failure or an
     * empty page undoes the increment.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected void initView() {

        baseTitleText.setText(getString(R.string.title_activity_rewards_list));

        emptyText = findViewById(R.id.empty_text);
        myListView = (PullToRefreshListView) findViewById(R.id.my_rewards_list);
        myListView.setOnRefreshListener(this);
        myListView.setOnItemClickListener(this);

        requestRewards();


    }

    /**
     * 查询用户优惠券列表
     */
    private void requestRewards() {


        // Every call builds a fresh client and Retrofit from RetrofitHttp.buildClient, the
        // configured server base URL and JsonConverterFactory, which delivers the body as a
        // JSONObject.
        OkHttpClient client = RetrofitHttp.buildClient(this);
        RequestDialog.show(this);

        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.server("https://app.rideshare.example/api/"))
                .client(client)
                .addConverterFactory(JsonConverterFactory.create()).build();

        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20009");
        map.put("token", sp.getString("token", "null"));
        // The page number is sent as a string together with the request type and the stored token,
        // which falls back to the literal "null".
        map.put("pageNo", pageNo + "");

        mRetrofit.create(PersonalService.class).getRewards(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyRewardsActivity.this);
                Log.i(TAG, "---->jsonString=" + response.body());
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                Gson gson = new GsonBuilder().create();
                MyRewardsBean myRewardsBean;
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        JSONArray array = jsonObject.getJSONArray("data");

                        // The array is read before clearing, so a response without a data array
                        // throws JSONException and the current items stay in place.
                        if (pageNo == 1) list.clear();
                        for (int i = 0; i < array.length(); i++) {
                            myRewardsBean = gson.fromJson(((JSONObject) array.get(i)).toString(), MyRewardsBean.class);
                            list.add(myRewardsBean);
                        }
                        setAdapter();

                        // An empty page after a pull-up means nothing more came, so pageNo returns
                        // to the last loaded page and pull-up is turned off, overriding the mode
                        // chosen in setAdapter.
                        if (isPullUpRefresh && array.length() == 0) {
                            pageNo--;
                            myListView.setMode(Mode.PULL_FROM_START);
                        }
                    } else {
                        // setAdapter is skipped on error codes, so the refresh animation is ended
                        // here.
                        myListView.onRefreshComplete();
                        if (isPullUpRefresh) {
                            pageNo--;
                        }
                        CommonUtils.onFailure(MyRewardsActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs outside the try for every non-null response, including error codes and
                // parse failures, and shows the empty text whenever the list holds no items.
                if (list.size() > 0) {
                    myListView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                } else {
                    myListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // This path also handles the empty-body case from onResponse: it ends the refresh
                // and undoes a pull-up's increment, but does not update the empty text.
                myListView.onRefreshComplete();
                if (isPullUpRefresh) {
                    pageNo--;
                }
                RequestDialog.dismiss(MyRewardsActivity.this);
                CommonUtils.serviceError(MyRewardsActivity.this, t);
            }
        });
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_my_rewards;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * 设置数据适配器
     */
    private void setAdapter() {
        // The adapter is created on the first page and only notified afterwards, since it wraps
        // the same list object.
        if (myRewardsAdapter == null) {
            myRewardsAdapter = new MyRewardsAdapter(this, list);
            myListView.setAdapter(myRewardsAdapter);
        } else {
            myRewardsAdapter.notifyDataSetChanged();
        }

        myListView.onRefreshComplete();
        // A multiple-of-ten size, for example 10 or 30 items and also 0, enables both pull
        // directions, while 23 items leave pull-down only.
        if (list.size() % 10 == 0) {
            myListView.setMode(Mode.BOTH);
        } else {
            myListView.setMode(Mode.PULL_FROM_START);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = false;
        // Pull-down resets to page 1 and clears the pull-up flag, so the response clears the list
        // before adding items.
        pageNo = 1;
        requestRewards();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        pageNo++;
        requestRewards();
    }
}
