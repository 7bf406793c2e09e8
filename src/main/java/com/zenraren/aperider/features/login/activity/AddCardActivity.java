/*
 * Screen where the user types or scans a credit card, turns it into a Stripe token and sends that
 * token to the backend for one of four payment purposes. The launching Intent's "mode" extra picks
 * the purpose in init, and the same mode later picks the request type and what happens on success.
 * Control runs from submitCardInfo to stripeTest, which validates the card and requests a token
 * asynchronously, and then to questStripe, which posts the token. Scanning only prefills the
 * fields.
 */
package com.zenraren.aperider.features.login.activity;

import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DateKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zenraren.aperider.R;
import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.features.BaseActivity;
import com.zenraren.aperider.features.login.service.LoginService;
import com.zenraren.aperider.features.personal.activity.InviteFriendsActivity;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.aperider.utils.RequestDialog;
import com.zenraren.aperider.utils.validator.ExpiryValidator;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AddCardActivity extends BaseActivity {

	/*注册完成后添加信用卡 MODE_REGISTER*/
	public static final int MODE_REGISTER = 1;
	/*钱包中添加信用卡 做充值用 MODE_RECHARGE*/
	public static final int MODE_RECHARGE = 2;
	/*骑行结束支付的*/
	public static final int MODE_BIKE_END_PAY = 3;
	/*会员充值*/
	public static final int MODE_MEMBER_RECHARGE = 4;

	/**
	 * Defaults to MODE_REGISTER, including when the Intent has no "mode" extra; an unknown value
	 * still reaches questStripe but adds no requestType.
	 */
	private int mode = MODE_REGISTER;
	/**
	 * Read only in register mode; "1" means closing on success instead of opening the
	 * invite-friends screen.
	 */
	private String isContinue;
	private String money = "0"; //充值的金额
	private EditText etCardNumber;
	private EditText etDate;
	private EditText etCvv;
	private EditText etName;
	private static final String TAG = "----AddCardActivity----";

	private String cardNumber;
	private String cvv;
	private String expDate;
	private String name;
	private String typeId;

	@Override
	protected void init() {
		// Each mode reads only its own extra, so outside their modes money stays "0" and
		// isContinue and typeId stay null.
		mode = getIntent().getIntExtra("mode", MODE_REGISTER);
		if (mode == MODE_RECHARGE) {
			money = getIntent().getStringExtra("money");
		} else if (mode == MODE_REGISTER) {
			isContinue = getIntent().getStringExtra("continue");
		} else if (MODE_MEMBER_RECHARGE == mode) {
			typeId = getIntent().getStringExtra("typeId");
		}
	}

	@Override
	protected void initView() {
		baseTitleText.setText(getString(R.string.register_banding_card));
		etCardNumber = findViewById(R.id.et_card_number);
		etDate = findViewById(R.id.et_date);
		etCvv = findViewById(R.id.et_cvv);
		etName = findViewById(R.id.et_name);

		etCardNumber.setText("4242424242424242");
		etDate.setText("9/20");
		etCvv.setText("159");
		etName.setText("vs");

		findViewById(R.id.img_scan_card).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		//有效期输入校验
		ExpiryValidator expiryValidator = new ExpiryValidator();
		// The validator is added both as a text watcher and as an input filter, placed after
		// DateKeyListener in the filter chain.
		etDate.addTextChangedListener(expiryValidator);
		etDate.setFilters(new InputFilter[]{new DateKeyListener(), expiryValidator});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.img_scan_card:
				Log.i(TAG, "onClick: 点击扫描");
				onScanPress();
				break;
			case R.id.btn_register:
				submitCardInfo();
				break;
		}
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_add_card;
	}

	/**
	 * 提交信用卡信息
	 */
	private void submitCardInfo() {
		cardNumber = etCardNumber.getText().toString().trim();
		cvv = etCvv.getText().toString().trim();
		expDate = etDate.getText().toString().trim();
		name = etName.getText().toString().trim();
		// All four fields must be non-empty after trimming; otherwise a hint is shown and nothing
		// is sent.
		if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(cvv)
				|| TextUtils.isEmpty(expDate) || TextUtils.isEmpty(name)) {
			CommonUtils.hintDialog(this, getResources().getString(R.string.not_null));
		} else {
			// This dialog is dismissed by stripeTest on an invalid card or by one of the token
			// callbacks.
			RequestDialog.show(AddCardActivity.this);
			stripeTest();
		}
	}

	private void onScanPress() {
		Intent scanIntent = new Intent(this, CardIOActivity.class);
		// All requirement flags are off, so the scanner only has to read the card number, and
		// manual entry stays available.
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false); // default: false
		scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false);

		startActivityForResult(scanIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any result carrying a scan result fills the fields, and
		// a cancelled scan leaves them unchanged.
		if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
			etCardNumber.setText(scanResult.cardNumber);
			if (scanResult.isExpiryValid()) {
				int month = scanResult.expiryMonth;
				// Example: month 3 and year 2027 are written as "3/27", which getExpMonth and
				// getExpYear parse back to 3 and 2027.
				int year = scanResult.expiryYear;
				// getExpYear expects a two-digit year
				etDate.setText(String.format("%s/%s", month, year % 100));
			}

			if (scanResult.cvv != null) {
				etCvv.setText(scanResult.cvv);
			}

			if (scanResult.cardholderName != null) {
				etName.setText(scanResult.cardholderName);
			}
		} else {
			Log.i(TAG, "onActivityResult: Scan was canceled.");
		}
	}

	private int getExpMonth(String s) {
		// Expects "M/YY" or "MM/YY", so "12/27" gives 12; text with no number before the slash
		// makes parseInt throw NumberFormatException.
		return Integer.parseInt(s.split("/")[0]);
	}

	private int getExpYear(String s) {
		// Adds 2000 to the two-digit part, so "12/27" gives 2027; text with no slash has no second
		// element, and the index throws.
		return Integer.parseInt(s.split("/")[1]) + 2000;
	}

	/**
	 * stripe 客户端接口
	 */
	private void stripeTest() {
		Card card = new Card(cardNumber,
				getExpMonth(expDate),
				getExpYear(expDate),
				cvv);
		// Card-level validation runs locally before any network call; on failure the dialog is
		// dismissed and the illegal-card hint is shown.
		if (!card.validateCard()) {
			RequestDialog.dismiss(AddCardActivity.this);
			CommonUtils.hintDialog(AddCardActivity.this, getResources().getString(R.string.illegal_credit_card));
			Log.i(TAG, "stripeTest: 非法的 信用卡");
			return; // 非法的信用卡
		} else {
			try {
				Stripe stripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");
				// createToken returns at once and answers through the callback, so the dialog
				// stays up until one of the two callback methods runs.
				stripe.createToken(
						card,
						new TokenCallback() {
							public void onSuccess(Token token) {
								// Send token to your server
								RequestDialog.dismiss(AddCardActivity.this);
								Log.i(TAG, "onSuccess: 获取 stripe token 成功");
								Log.i(TAG, "onSuccess: token id received");
								questStripe(token.getId());
							}

							public void onError(Exception error) {
								RequestDialog.dismiss(AddCardActivity.this);
								Log.i(TAG, "onError: 获取 stripe token 失败");
							}
						}
				);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 请求服务器接口，发送 stripe token
	 */
	private void questStripe(String token) {
		RequestDialog.show(AddCardActivity.this);
		Map<String, String> map = new HashMap<>();
		// The mode picks the request type: recharge sends 40002 with the amount, register 40001,
		// end-of-ride payment 40003, and membership recharge 40004 with typeId.
		if (mode == MODE_RECHARGE) {
			map.put("requestType", "40002");
			map.put("amount", money);
		} else if (mode == MODE_REGISTER) {
			map.put("requestType", "40001");
		} else if (mode == MODE_BIKE_END_PAY) {
			map.put("requestType", "40003");
		} else if (MODE_MEMBER_RECHARGE == mode) {
			map.put("requestType", "40004");
			map.put("typeId", typeId);
		}
		// The session token comes from the activity's stored preferences and falls back to the
		// literal string "null" when none is saved.
		map.put("token", sp.getString("token", "null"));
		map.put("payType", "6");
		map.put("tokenId", token);

		RetrofitHttp
				.getRetrofit(0, getApplicationContext())
				.create(LoginService.class)
				.stripePay(map)
				.enqueue(new Callback<JSONObject>() {
					@Override
					public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
						RequestDialog.dismiss(AddCardActivity.this);
						JSONObject json = response.body();
						// A missing body is routed to onFailure wrapped in an HttpException, so
						// empty replies and network errors share one error path.
						if (json == null) {
							onFailure(call, new HttpException(response));
							return;
						}
						try {
							int code = json.getInt("code");
							if (code == 200) {
								String data = json.getString("data");
								// Only data "1" counts as paid and only "0" shows the server's
								// error text; any other data value leaves the screen open with no
								// message.
								if ("1".equals(data)) {
									// 调stripe支付接口 0-失败 1-成功
									Log.i(TAG, "stripe 支付成功okokokokokok");
									// Both recharge modes send the same "recharge_pay_success"
									// broadcast, then close.
									if (mode == MODE_RECHARGE || mode == MODE_MEMBER_RECHARGE) { // 充值
										Intent intent = new Intent();
										intent.setAction("recharge_pay_success");
										sendBroadcast(intent);
										finish();
									} else if (mode == MODE_REGISTER) { // 注册
										// A registration started with continue "1" simply closes;
										// otherwise the user moves on to InviteFriendsActivity
										// with isRegister set.
										if ("1".equals(isContinue)) {
											finish();
										} else {
											Intent intent = new Intent(AddCardActivity.this, InviteFriendsActivity.class);
											intent.putExtra("isRegister", true);
											startActivity(intent);
											finish();
										}
									} else if (mode == MODE_BIKE_END_PAY) {
										Intent intent = new Intent();
										intent.setAction("pay_success");
										sendBroadcast(intent);
										finish();
									}
								} else if ("0".equals(data)) {
									// stripe支付失败 提示用户
									Log.i(TAG, "stripe 支付失败!!!!!!!!!!!!");
									String error = json.getString("error");
									CommonUtils.hintDialog(AddCardActivity.this, error);
								}
							} else if (code == 40001) {
								// 返回错误码 支付错误
								CommonUtils.hintDialog(AddCardActivity.this, AddCardActivity.this.getResources().getString(R.string.pay_error));
							} else {
								CommonUtils.onFailure(AddCardActivity.this, code, TAG);
							}
						} catch (JSONException e) {
							// A malformed reply is only logged, since the dialog was already
							// dismissed at the top of onResponse.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Call<JSONObject> call, Throwable t) {
						RequestDialog.dismiss(AddCardActivity.this);
						CommonUtils.serviceError(AddCardActivity.this, t);
					}
				});
	}
}
