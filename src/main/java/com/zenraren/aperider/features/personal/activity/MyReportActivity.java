/*
 * Lists the user's reports in a pull-to-refresh list that is fetched page by page. Pulling down
 * reloads page 1 and pulling up asks for the next page. requestListData appends the parsed items
 * to the shared list, and setAdapter refreshes the view and decides whether pulling up stays
 * allowed. pageNo and isPullUpRefresh carry the paging state from the refresh callbacks to the
 * response, and a failed pull-up rolls pageNo back. Tapping an item opens ReportDetailActivity
 * with that report.
 */
package com.zenraren.aperider.features.personal.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.personal.adapter.ReportAdapter;
import com.zenraren.aperider.features.personal.bean.ReportBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase;
import com.zenraren.aperider.utils.refresh.PullToRefreshBase.Mode;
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

/**
 * @category 我的举报界面
 */
public class MyReportActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {
    private static final String TAG = "MyReportActivity";
    private TextView emptyText;
    private PullToRefreshListView listView;
    private ReportAdapter reportAdapter = null;
    /**
     * Page to request, starting at 1; it is raised before a pull-up request and lowered again when
     * that page fails or comes back empty.
     */
    private int pageNo = 1;
    /**
     * Shared with ReportAdapter; it is cleared only when page 1 arrives and otherwise grows by
     * each page's items.
     */
    private List<ReportBean> list = new ArrayList<ReportBean>();
    /**
     * True while the pending request came from a pull-up; it decides whether a failure or an empty
     * page undoes the pageNo increment.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected int getContentViewId() {
        return R.layout.my_report_activity;
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.my_report_title));
        emptyText = findViewById(R.id.empty_text);
        listView = (PullToRefreshListView) findViewById(R.id.report_detail_list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        requestListData();
    }

    /**
     * 请求数据
     */
    private void requestListData() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "30021");
        map.put("token", sp.getString("token", "null"));
        map.put("pageNo", pageNo + "");

        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).getMyReportList(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyReportActivity.this);
                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                Log.i(TAG, "onResponse: 111111111111111----------" + jsonObject.toString());
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        // Clearing waits for the response, so the old items stay visible until
                        // page 1 has arrived.
                        if (pageNo == 1) list.clear();
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            ReportBean bean = gson.fromJson(((JSONObject) array.get(i)).toString(),
                                    ReportBean.class);
                            list.add(bean);
                        }
                        setAdapter();
                        if (list.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        // An empty page after a pull-up steps pageNo back, for example from 3 to
                        // 2, and leaves only pull-down. This runs after setAdapter, so it
                        // overrides the BOTH mode that a multiple-of-ten size would have set.
                        if (isPullUpRefresh && array.length() == 0) {
                            pageNo--;
                            listView.setMode(Mode.PULL_FROM_START);
                        }
                    } else {
                        // setAdapter normally ends the refresh, but it is skipped on error codes,
                        // so the refresh is ended here.
                        listView.onRefreshComplete();
                        if (isPullUpRefresh) {
                            pageNo--;
                        }
                        CommonUtils.onFailure(MyReportActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                listView.onRefreshComplete();
                if (isPullUpRefresh) {
                    pageNo--;
                }
                RequestDialog.dismiss(MyReportActivity.this);
                CommonUtils.serviceError(MyReportActivity.this, t);
            }
        });
    }

    /**
     * 设置数据适配器
     */
    private void setAdapter() {
        // The adapter is created once over the shared list; later pages only notify it, because
        // the list is changed in place.
        if (reportAdapter == null) {
            reportAdapter = new ReportAdapter(this, list);
            listView.setAdapter(reportAdapter);
        } else {
            reportAdapter.notifyDataSetChanged();
        }

        listView.onRefreshComplete();
        // A size that is a multiple of ten keeps pull-up on; for example 20 items give BOTH and 17
        // give pull-down only. An empty list (0) also counts as a multiple and enables both.
        if (list.size() % 10 == 0) {
            listView.setMode(Mode.BOTH);
        } else {
            listView.setMode(Mode.PULL_FROM_START);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down always restarts at page 1 and clears the pull-up flag before requesting.
        isPullUpRefresh = false;
        pageNo = 1;
        requestListData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        pageNo++;
        requestListData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long arg3) {
        // Position is shifted by one before indexing, so the row at position 1 maps to the first
        // report in list.
        ReportBean bean = list.get(position - 1);
        Intent intent = new Intent(this, ReportDetailActivity.class);
        intent.putExtra("reportBean", bean);
        startActivity(intent);
    }

}
