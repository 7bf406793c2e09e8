/*
 * A non-cancelable dialog that inflates its layout, forwards taps on btn_confirm to the given
 * ConfirmBtn, and shows itself at the end of the constructor, so callers only construct it.
 */
package com.zenraren.aperider.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zenraren.aperider.R;

/**
 * 超出运营区域提示框：确认后重新扫码开锁（构造时即显示）
 */
public class BorderDialog extends Dialog {

    public interface ConfirmBtn {
        void confirmClick(View view);
    }

    public BorderDialog(Context context, ConfirmBtn confirmBtn, int themeResId) {
        this(context, confirmBtn, themeResId, R.layout.dialog_border);
    }

    /**
     * A subclass layout must contain btn_confirm, or findViewById returns null and the constructor
     * throws.
     */
    protected BorderDialog(Context context, final ConfirmBtn confirmBtn, int themeResId, int layoutId) {
        super(context, themeResId);
        setContentView(layoutId);
        setCancelable(false);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBtn.confirmClick(v);
            }
        });
        show();
    }
}
