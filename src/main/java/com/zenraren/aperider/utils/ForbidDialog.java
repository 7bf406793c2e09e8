/*
 * Thin subclass that hands the confirm callback and theme to BorderDialog together with the
 * forbidden-zone layout.
 */
package com.zenraren.aperider.utils;

import android.content.Context;

import com.zenraren.aperider.R;

/**
 * 禁停区提示框：确认后重新扫码开锁（构造时即显示）
 */
public class ForbidDialog extends BorderDialog {

    public ForbidDialog(Context context, ConfirmBtn confirmBtn, int themeResId) {
        super(context, confirmBtn, themeResId, R.layout.dialog_forbid);
    }
}
