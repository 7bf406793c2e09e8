/*
 * Shows the user's balance, stored payment cards and deposit text, and opens recharge and
 * transaction screens. Card and balance data come from PayUViewModel LiveData streams that
 * subscribeUI observes. Each stream updates the loading dialog from its status and, on success,
 * refreshes the CreditCardAdapter or launches the PayU web page. The deposit text comes from a
 * direct Retrofit call in requestCashPledge. A receiver registered in init reloads the balance
 * when recharge or PayU success broadcasts arrive, and onDestroy unregisters it. The card
 * callbacks only forward card ids to the view model, and the results come back through the same
 * observers.
 */
package com.zenraren.aperider.features.personal.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mob.MobSDK;
import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.di.InjectorUtils;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.adapter.CreditCardAdapter;
import com.zenraren.aperider.features.personal.bean.MemberBean;
import com.zenraren.aperider.features.personal.bean.PaymentParamsBean;
import com.zenraren.aperider.features.personal.bean.UserBalanceBean;
import com.zenraren.aperider.features.personal.bean.UserCardBean;
import com.zenraren.aperider.features.personal.service.PersonalService;
import com.zenraren.aperider.features.ui.RecyclerItemTouchHelper;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.viewmodels.PayUViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

public class MyBalanceActivity extends BaseActivity {
    private static final String TAG = "MyBalanceActivity";

    private TextView memberDescriptionText, memberEffectiveDate, memberTextClick, sumText, depositDescription;

    /**
     * Kept as a field so onDestroy can unregister the same instance that init registered.
     */
    private UpdateBalanceBroad updateBalanceBroad;

    // Card recycler view
    private RecyclerView rvCards;
    private CreditCardAdapter adapter;

    private PayUViewModel payUViewModel;

    @Override
    protected void init() {
        // 注册余额变化的广播，刷新余额
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("recharge_pay_success");
        intentFilter.addAction("payu_success");
        updateBalanceBroad = new UpdateBalanceBroad();
        registerPrivateReceiver(updateBalanceBroad, intentFilter);
        // Created in init because initView subscribes to it and requests the balance immediately.
        payUViewModel = ViewModelProviders.of(this, InjectorUtils.providePayUViewModelFactory(getApplicationContext()))
                .get(PayUViewModel.class);
    }

    private class UpdateBalanceBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("recharge_pay_success".equals(intent.getAction())) {
                // 充值成功，刷新余额
                if (payUViewModel != null) {
                    payUViewModel.getUserBalance();
                }
            }
            else if ("payu_success".equals(intent.getAction())) {
                if (payUViewModel != null) {
                    payUViewModel.getUserBalance();
                }
            }
        }
    }

    @Override
    protected void initView() {
        baseTitleText.setText(getString(R.string.my_balance_title));
        findViewById(R.id.transaction_detail_btn).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);
        memberTextClick = (TextView) findViewById(R.id.member_text_click);
        memberDescriptionText = (TextView) findViewById(R.id.member_description_text);
        memberEffectiveDate = (TextView) findViewById(R.id.member_effective_date);

        memberTextClick.setOnClickListener(this);
        memberTextClick.setVisibility(View.VISIBLE);
        memberDescriptionText.setVisibility(View.GONE);
        memberEffectiveDate.setVisibility(View.GONE);

        sumText = (TextView) findViewById(R.id.remaining_sum_text); // 余额
        depositDescription = findViewById(R.id.deposit_text_description); //Cash pledge

        // Order matters here. setupCards creates the adapter before subscribeUI attaches observers
        // whose success handlers call adapter.updateData. getUserBalance then starts the first
        // load.
        requestCashPledge();
        setupCards();
        subscribeUI();
        payUViewModel.getUserBalance();
    }

    private void subscribeUI() {
        // The lambdas call helpers through this reference to the activity.
        final MyBalanceActivity owner = this;

        payUViewModel.getAddCardResponse().observe(this, response -> {
            if (response == null) {
                return;
            }

            // Every status, not only success or error, is passed to the dialog handler first, so
            // the loading dialog follows each request.
            owner.setDialogForStatus(response.status);

            Timber.d("DataStatus: %s", response.status);
            switch (response.status) {
                case SUCCESS:
                    if (response.data != null) {
                        PaymentParamsBean bean = response.data;

                        // On success with non-null data, the PayU parameters open the web page for
                        // adding a card. A success with null data does nothing.
                        owner.startPayUWebActivity(bean.getParameters(), owner);
                    }

                    break;
                default:
                    break;
            }
        });

        payUViewModel.getUserBalanceResponse().observe(this, response -> {
            if (response == null) {
                return;
            }

            owner.setDialogForStatus(response.status);

            Timber.d("DataStatus: %s", response.status);
            switch (response.status) {
                case SUCCESS:
                    UserBalanceBean bean = response.data;

                    owner.handleSuccessBalance(bean);
                    break;
                case ERROR:
                    // All three data observers report errors with the fixed code 202 instead of a
                    // server-supplied code.
                    CommonUtils.onFailure(owner, 202, TAG);

                    break;
                default:
                    break;
            }
        });

        payUViewModel.getDefaultCardResponse().observe(this, response -> {
            if (response == null) {
                return;
            }

            owner.setDialogForStatus(response.status);

            Timber.d("DataStatus: %s", response.status);
            switch (response.status) {
                case SUCCESS:
                    List<UserCardBean> cards = response.data;
                    // The server returns the whole card list after a default change, and it
                    // replaces the adapter contents.
                    owner.handleSuccessDefaultCard(cards);

                    break;
                case ERROR:
                    CommonUtils.onFailure(owner, 202, TAG);

                    break;
                default:
                    break;
            }
        });

        payUViewModel.getDeleteCardResponse().observe(this, response -> {
            if (response == null) {
                return;
            }

            owner.setDialogForStatus(response.status);

            Timber.d("DataStatus: %s", response.status);
            switch (response.status) {
                case SUCCESS:
                    List<UserCardBean> cards = response.data;
                    owner.handleSuccessDeleteCard(cards);

                    break;
                case ERROR:
                    CommonUtils.onFailure(owner, 202, TAG);

                    break;
                default:
                    break;
            }
        });
    }

    private void handleSuccessBalance(UserBalanceBean bean) {
        // A missing bean is replaced by a default UserBalanceBean, so the card list and amount
        // fall back to that class's defaults.
        if (bean == null) {
            bean = new UserBalanceBean();
        }

        ArrayList<UserCardBean> cards = bean.getCards();
        adapter.updateData(cards);
        sumText.setText(CommonUtils.DoubleRetainTwo(bean.getAmount()));

        // The deposit description appears only when the amount is exactly 0. Any other amount,
        // such as 0.01, hides it.
        depositDescription.setVisibility(bean.getAmount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void handleSuccessDefaultCard(List<UserCardBean> cards) {
        adapter.updateData(cards);
    }

    private void handleSuccessDeleteCard(List<UserCardBean> cards) {
        adapter.updateData(cards);
    }

    /**
     * Call back function for on add new card
     */
    public void onAddNewCard() {
        payUViewModel.addCard();
    }

    /**
     * Call back function for setting the default card.
     * @param card the card selected
     */
    public void onSetDefaultCard(UserCardBean card) {
        // A null card is only logged, and no request is sent.
        if (card != null) {
            payUViewModel.setDefaultCard(card.getId());
        }
        else {
            Timber.e("Card is null");
        }
    }

    /**
     * Call back function for a card on delete.
     * @param card the card on delete
     */
    public void onDeleteCard(UserCardBean card) {
        if (card != null) {
            payUViewModel.deleteCard(card.getId());
        }
        else {
            Timber.e("Card is null");
        }
    }

    /**
     * Setup card list
     */
    private void setupCards() {
        rvCards = (RecyclerView) findViewById(R.id.rvCards);

        adapter = new CreditCardAdapter();

        // The layout manager is built from MobSDK's context, not from the activity.
        LinearLayoutManager layoutManager = new LinearLayoutManager(MobSDK.getContext());
        rvCards.setLayoutManager(layoutManager);
        rvCards.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecor = new DividerItemDecoration(rvCards.getContext(), DividerItemDecoration.VERTICAL);
        rvCards.addItemDecoration(itemDecor);

        rvCards.setAdapter(adapter);

        // Swipe left to remove a card
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT);
        // RecyclerItemTouchHelper gets no drag directions and LEFT as the only swipe direction, so
        // cards can only be swiped left.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(rvCards);
    }

    /**
     * 获取我的余额
     */
    private void requestMyMoney() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20019");
        // When no token is stored, the literal string "null" is sent as the token.
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, getApplicationContext()).create(PersonalService.class).getMyMoney(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyBalanceActivity.this);
                JSONObject jsonObject = response.body();
                // A missing body, as with an HTTP error, goes through the same onFailure path,
                // wrapped in an HttpException built from the response.
                if (jsonObject == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    //获取余额信息成功
                    if (code == 200) {
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        // Each field is optional. Without "amount" the balance text is left as is,
                        // and without "member" the join link stays visible.
                        if (data.has("amount")) {
                            double sum = Double.parseDouble(data.getString("amount"));
                            // 余额
                            sumText.setText(CommonUtils.DoubleRetainTwo(sum));
                            depositDescription.setVisibility(sum == 0 ? View.VISIBLE : View.GONE);
                        }
                        // A membership replaces the join link with the member description and the
                        // expiry date.
                        if (data.has("member")) {
                            memberTextClick.setVisibility(View.GONE);
                            memberDescriptionText.setVisibility(View.VISIBLE);
                            memberEffectiveDate.setVisibility(View.VISIBLE);
                            MemberBean memberBean = gson.fromJson(((JSONObject) data.get("member")).toString(), MemberBean.class);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            // end_time is read as seconds and multiplied by 1000 to get
                            // milliseconds for Date. It is then formatted as MM/dd/yyyy in the
                            // device's default time zone.
                            String simpleDate = simpleDateFormat.format(new Date(Long.parseLong(memberBean.getEnd_time()) * 1000L));
                            memberEffectiveDate.setText(String.format(getString(R.string.effective_date), simpleDate));
                        }
                    } else { //获取余额信息失败
                        CommonUtils.onFailure(MyBalanceActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A malformed JSON body is only printed, and the screen keeps its previous
                    // values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyBalanceActivity.this);
                CommonUtils.serviceError(MyBalanceActivity.this, t);
            }
        });
    }

    /**
     * 获取用户押金
     */
    private void requestCashPledge() {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40007");
        map.put("token", sp.getString("token", "null"));
        RetrofitHttp.getRetrofit(0, this.getApplicationContext()).create(LoginService.class).getCashPledge(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyBalanceActivity.this);
                JSONObject body = response.body();
                if (body == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                try {
                    int code = body.getInt("code");
                    if (code == 200) {
                        // The raw "data" string from the response is inserted into the localized
                        // deposit description format.
                        String description = String.format(getString(R.string.my_deposit_description_text), body.getString("data"));
                        depositDescription.setText(description);
                    } else {
                        CommonUtils.onFailure(MyBalanceActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyBalanceActivity.this);
                CommonUtils.serviceError(MyBalanceActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.transaction_detail_btn:
                startActivity(new Intent(MyBalanceActivity.this, TransactionDetailActivity.class));
                break;
            case R.id.btn_recharge:
                Intent intent = new Intent(MyBalanceActivity.this, RechargeActivity.class);
                // RechargeActivity is told which recharge to run by the "type" extra: "2" here and
                // "3" for membership. The "title" extra sets its heading.
                intent.putExtra("type", "2");
                intent.putExtra("title", getResources().getString(R.string.balance_recharge_title));
                startActivity(intent);
                break;
            case R.id.member_text_click:
                Intent memberIntent = new Intent(MyBalanceActivity.this, RechargeActivity.class);
                memberIntent.putExtra("type", "3");
                memberIntent.putExtra("title", getResources().getString(R.string.member_recharge_title));
                startActivity(memberIntent);
                break;
            default: break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in init, so broadcasts stop reaching a destroyed
        // activity.
        unregisterReceiver(updateBalanceBroad);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_account;
    }

    @Override
    protected boolean isTopBarVisible() {
        // Returning false tells BaseActivity to hide its top bar on this screen.
        return false;
    }

}
