/*
 * Shows a paged list of the user's trips fetched through PersonalService.getTripList, and opens a
 * trip's deal details when a row is tapped. pageNo and isPullUpRefresh are shared state. Pull-down
 * and the "trip_list_update_data" broadcast both reset to page 1, and pull-up advances one page.
 * requestTripData reads both fields to decide whether to replace or append to list, and whether to
 * roll pageNo back. setAdapter then picks the refresh mode from the list size. A tap runs a second
 * request for deal details and starts TripDetailActivity only after it succeeds.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.googlemap.activity.TripDetailActivity;
import com.zenraren.aperider.features.personal.adapter.TripAdapter;
import com.zenraren.aperider.features.personal.bean.DealDetailsBean;
import com.zenraren.aperider.features.personal.bean.MyTripBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase;
import com.zenraren.aperider.utils.refresh.PullToRefreshListView;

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

public class TripListActivity extends BaseActivity implements AdapterView.OnItemClickListener
        , PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "===TripListActivity===";
    /**
     * Backing list handed to the adapter: cleared when page 1 arrives and appended to for later
     * pages.
     */
    private List<MyTripBean> list = new ArrayList<>();
    private TextView emptyText;
    private PullToRefreshListView lvTrip;
    private TripAdapter tripAdapter;
    /**
     * One-based page number sent with every trip request; pull-up bumps it before the request is
     * made.
     */
    private int pageNo = 1;
    /**
     * True only while the current request came from a pull-up, so only those requests undo the
     * page increment when they fail or return nothing.
     */
    private boolean isPullUpRefresh = false;
    private DealDetailsBean dealDetailsBean;
    /**
     * Registered in init and unregistered in onDestroy, so other screens can force a reload while
     * this one exists.
     */
    private TripListUpdateBroad tripListUpdateBroad;
    @Override
    protected void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("trip_list_update_data");
        tripListUpdateBroad = new TripListUpdateBroad();
        registerPrivateReceiver(tripListUpdateBroad, intentFilter);
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.title_activity_trip_list));
        emptyText = (TextView) findViewById(R.id.empty_text);
        lvTrip = (PullToRefreshListView) findViewById(R.id.lv_trip);
        lvTrip.setOnRefreshListener(this);
        lvTrip.setOnItemClickListener(this);
        // The first load runs with pageNo 1 and isPullUpRefresh false, so it fills list from
        // scratch.
        requestTripData();
    }

    /**
     * Shows the blocking dialog, posts the token and pageNo, then merges the returned page into
     * list on code 200. On any other code, a null body or a network error, it stops the refresh
     * indicator and steps pageNo back if the request was a pull-up.
     */
    private void requestTripData() {
        RequestDialog.show(TripListActivity.this);
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "30008");
        params.put("token", sp.getString("token", "null"));
        params.put("pageNo", pageNo + "");
        RetrofitHttp.getRetrofit(0, getApplicationContext())
                .create(PersonalService.class)
                .getTripList(params)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(TripListActivity.this);
                        Log.i(TAG, "---->jsonString=" + response.body());
                        JSONObject jsonObject = response.body();
                        // A missing body is routed through onFailure so the refresh indicator
                        // stops and a pull-up's page increment is undone, just like a network
                        // error.
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // Page 1 replaces the contents, so a pull-down or broadcast reload
                                // never duplicates rows; later pages append.
                                if (pageNo == 1) {
                                    list.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is turned back into a JSON string because Gson
                                    // cannot map an org.json object directly.
                                    MyTripBean bean = gson.fromJson(((JSONObject) jsonArray.get(i)).toString(),
                                            MyTripBean.class);
                                    list.add(bean);
                                }
                                setAdapter();
                                // An empty result hides the list and shows emptyText instead.
                                if (list.size() > 0) {
                                    lvTrip.setVisibility(View.VISIBLE);
                                    emptyText.setVisibility(View.GONE);
                                } else {
                                    lvTrip.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                                // An empty page after a pull-up means there is nothing more. For
                                // example, pulling up from page 2 asks for page 3; if it is empty,
                                // pageNo goes back to 2 and pull-up is switched off. This
                                // overrides the mode setAdapter just chose when the size was a
                                // multiple of ten.
                                if (isPullUpRefresh && jsonArray.length() == 0) {
                                    pageNo--;
                                    lvTrip.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            } else {
                                // The server answered with an error code, so the page is not
                                // counted and the error is handed to the shared handler.
                                lvTrip.onRefreshComplete();
                                if (isPullUpRefresh) {
                                    pageNo--;
                                }
                                CommonUtils.onFailure(TripListActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        // Ends the spinner and undoes a pull-up's increment, so the next pull-up
                        // asks for the same page again.
                        lvTrip.onRefreshComplete();
                        if (isPullUpRefresh) {
                            pageNo--;
                        }
                        RequestDialog.dismiss(TripListActivity.this);
                        CommonUtils.serviceError(TripListActivity.this, t);
                    }
                });
    }

    /**
     * The first call builds the adapter over list; later calls pass the same list back and only
     * notify, keeping the scroll position.
     */
    private void setAdapter() {
        if (tripAdapter == null) {
            tripAdapter = new TripAdapter(TripListActivity.this, list);
            lvTrip.setAdapter(tripAdapter);
        } else {
            tripAdapter.setList(list);
            tripAdapter.notifyDataSetChanged();
        }
        lvTrip.onRefreshComplete();
        // Pull-up stays on only while the size is a multiple of ten. For example, 20 rows give
        // BOTH, 23 rows give PULL_FROM_START, and 0 rows also give BOTH.
        if (list.size() % 10 == 0) {
            lvTrip.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            lvTrip.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trip_list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init.
        unregisterReceiver(tripListUpdateBroad);
    }

    /**
     * Fetches one deal's details by id, then hands the parsed DealDetailsBean to
     * TripDetailActivity with type 3. On failure it only reports the error and stays on this
     * screen.
     */
    private void requestDealDetails(String id) {
        RequestDialog.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("requestType", "30015");
        params.put("token", sp.getString("token", "null"));
        params.put("id", id);
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).
                getDealDetails(params)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(TripListActivity.this);
                        JSONObject jsonObject = response.body();
                        if (jsonObject == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                // The details arrive as a single object under "data", not an array
                                // as in the trip list.
                                JSONObject obj = (JSONObject) jsonObject.get("data");
                                dealDetailsBean = gson.fromJson(obj.toString(), DealDetailsBean.class);
                                Intent intent = new Intent(TripListActivity.this, TripDetailActivity.class);
                                intent.putExtra("type",3);
                                intent.putExtra("dealDetailsBean", dealDetailsBean);
                                startActivity(intent);
                            } else {
                                CommonUtils.onFailure(TripListActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        RequestDialog.dismiss(TripListActivity.this);
                        CommonUtils.serviceError(TripListActivity.this, t);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click positions run one ahead of list indexes, so position 1 opens the first trip; the
        // id comes from the trip's bike-use record.
        requestDealDetails(list.get(position - 1).getBikeUseVo().getId());
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing the flag makes requestTripData treat this as a reload of page 1 and never
        // decrement pageNo.
        isPullUpRefresh = false;
        pageNo = 1;
        requestTripData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page is advanced before the request; requestTripData steps it back if the page fails
        // or comes back empty.
        isPullUpRefresh = true;
        pageNo++;
        requestTripData();
    }

    private class TripListUpdateBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same reset as a pull-down: page 1 replaces the whole list.
            if ("trip_list_update_data".equals(intent.getAction())) {
                isPullUpRefresh = false;
                pageNo = 1;
                requestTripData();
            }
        }
    }
}
