/*
 * Dialog that shows the trip amount and three payment buttons. A tap closes it and reports a
 * numeric code for the chosen button to the caller.
 */
package com.zenraren.aperider.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenraren.aperider.R;

/**
 * 行程支付方式选择框（构造时即显示）：1 PayPal，2 信用卡，3 PayU
 */
public class PayDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmBtn {
        void confirmClick(int status);
    }

    private final ConfirmBtn confirmBtn;

    public PayDialog(Context context, ConfirmBtn confirmBtn, String amount, int themeResId) {
        super(context, themeResId);
        this.confirmBtn = confirmBtn;
        // The layout must contain the amount text and all three button ids, otherwise findViewById
        // returns null here.
        setContentView(R.layout.dialog_pay);
        ((TextView) findViewById(R.id.tx_pay_amount)).setText(amount);
        findViewById(R.id.btn_pay_paypal).setOnClickListener(this);
        findViewById(R.id.btn_pay_card).setOnClickListener(this);
        findViewById(R.id.btn_pay_payu).setOnClickListener(this);
        show();
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so the dialog is gone before the callback runs; clicks from any other
        // view are ignored.
        dismiss();
        int id = v.getId();
        if (id == R.id.btn_pay_paypal) {
            confirmBtn.confirmClick(1);
        } else if (id == R.id.btn_pay_card) {
            confirmBtn.confirmClick(2);
        } else if (id == R.id.btn_pay_payu) {
            confirmBtn.confirmClick(3);
        }
    }
}
