/*
 * Horizontal row built in code from a CheckBox and a TextView. The TextView's text comes from the
 * layout's android:text attribute.
 */
package com.zenraren.aperider.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 充值金额选项：一个 CheckBox 和金额文字（android:text）。
 * 点击整个控件（布局里的 android:onClick）由 Activity 切换选中状态。
 */
public class RechargeCheckbox extends LinearLayout {

    private CheckBox cbRecharge;
    private TextView tvAccountBalance;

    public RechargeCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        // Reads only android:text, at index 0 of the one-entry attribute array; a missing
        // attribute yields null and an empty label. The TypedArray must be recycled after use.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence amount = a.getText(0);
        a.recycle();

        cbRecharge = new CheckBox(context);
        // 由整个控件接收点击
        cbRecharge.setClickable(false);
        // The box is not focusable either, so keyboard focus also lands on the row rather than on
        // the box.
        cbRecharge.setFocusable(false);
        addView(cbRecharge);

        tvAccountBalance = new TextView(context);
        tvAccountBalance.setText(amount);
        addView(tvAccountBalance);
    }

    /**
     * Exposed so the Activity's click handler can set or read the checked state.
     */
    public CheckBox getCbRecharge() {
        return cbRecharge;
    }

    public TextView getTvAccountBalance() {
        return tvAccountBalance;
    }
}
