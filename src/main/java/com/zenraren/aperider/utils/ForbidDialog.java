package com.zenraren.aperider.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zenraren.aperider.R;

/**
 * 禁停区提示框：确认后重新扫码开锁（构造时即显示）
 */
public class ForbidDialog extends Dialog {

    public interface ConfirmBtn {
        void confirmClick(View view);
    }

    public ForbidDialog(Context context, final ConfirmBtn confirmBtn, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_forbid);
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
