/*
 * Loads a paged transaction history into a pull-to-refresh list. Every fetch posts requestType
 * 20016 with the token and pageNo, clears list when pageNo is 1, then appends the parsed
 * TransactionDetailBean items. Pull-down resets to page 1. Pull-up advances pageNo before the
 * request and rolls it back when the request fails or the page comes back empty. After each
 * successful page, setAdapter uses the total count to decide whether pull-up stays enabled, and
 * the empty text replaces the list when nothing has loaded.
 */
package com.zenraren.aperider.features.personal.activity;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.personal.adapter.TransactionDetailAdapter;
import com.zenraren.aperider.features.personal.bean.TransactionDetailBean;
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

/**
 * @Description:交易明细
 */
public class TransactionDetailActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "TransactionDetailActivity";
    private PullToRefreshListView listView;
    private TransactionDetailAdapter transactionDetailAdapter;
    /**
     * The adapter is built from this list and later only notified of changes, so the list is
     * mutated in place and never replaced.
     */
    private List<TransactionDetailBean> list = new ArrayList<>();
    private TextView emptyText;
    /**
     * 1-based page index; while a call is in flight it already holds the page being requested.
     */
    private int pageNo = 1;
    /**
     * Tells the response handlers whether this request came from pull-up, which decides whether
     * pageNo must be rolled back.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.transaction_detail_title));
        emptyText = (TextView) findViewById(R.id.empty_text);
        listView = (PullToRefreshListView) findViewById(R.id.transaction_detail_list);
        listView.setOnRefreshListener(this);

        // The first page loads as soon as the views are bound.
        requestListData();
    }

    //--------------------请求响应------------------------
    private void requestListData() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20016");
        map.put("token", sp.getString("token", "null"));
        map.put("pageNo", pageNo + "");
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class)
                .getTransactionDetail(map)
                .enqueue(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        RequestDialog.dismiss(TransactionDetailActivity.this);
                        JSONObject body = response.body();
                        if (body == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        try {
                            int code = body.getInt("code");
                            if (code == 200) {
                                // Page 1 replaces the data, and later pages append to it.
                                if (pageNo == 1) {
                                    list.clear();
                                }
                                JSONArray jsonArray = body.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    TransactionDetailBean transactionDetailBean =
                                            gson.fromJson(((JSONObject) jsonArray.get(i)).toString(), TransactionDetailBean.class);
                                    list.add(transactionDetailBean);
                                }
                                setAdapter();

                                if (list.size() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    emptyText.setVisibility(View.GONE);
                                } else {
                                    listView.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                }

                                //当加载更多返回数据为0
                                if (isPullUpRefresh && jsonArray.length() == 0) {
                                    pageNo--;
                                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }

                            } else {
                                // The refresh indicator is stopped here because setAdapter, which
                                // also stops it, is skipped on this path.
                                listView.onRefreshComplete();
                                if (isPullUpRefresh) {
                                    pageNo--;
                                }
                                CommonUtils.onFailure(TransactionDetailActivity.this, code, TAG);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        // Same rollback as the non-200 path, so a failed pull-up can be retried
                        // for the same page number.
                        listView.onRefreshComplete();
                        if (isPullUpRefresh) {
                            pageNo--;
                        }
                        RequestDialog.dismiss(TransactionDetailActivity.this);
                        CommonUtils.serviceError(TransactionDetailActivity.this, t);
                    }
                });
    }

    //设置适配器并更新数据
    private void setAdapter() {
        if (transactionDetailAdapter == null) {
            transactionDetailAdapter = new TransactionDetailAdapter(this, list);
            listView.setAdapter(transactionDetailAdapter);
        } else {
            transactionDetailAdapter.notifyDataSetChanged();
        }
        // Ends the pull animation for both directions once the data is in place.
        listView.onRefreshComplete();

        //设置刷新的模式，是双向刷新，还是只需要下拉，由总列表数据来控制
        if (list.size() % 10 == 0) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting both fields means the response will clear list and will never decrement
        // pageNo.
        isPullUpRefresh = false;
        pageNo = 1;
        requestListData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // Advanced before the request so that requestListData sends the next page number; the
        // response handlers undo this when the page fails or is empty.
        pageNo++;
        requestListData();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_transaction_detail;
    }
}
