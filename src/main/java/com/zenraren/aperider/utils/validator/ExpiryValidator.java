/*
 * Checks a card expiry typed as M/YY or MM/YY, acting as both input filter and text watcher.
 * filter rejects any edit whose resulting text would not fit digits, slash, digits, or would hold
 * a two-digit month of 00 or above 12; afterTextChanged adds "/" after two month digits and stores
 * the text that isValid and hasFullLength read. isValid reads YY as 2000 plus YY.
 */
package com.zenraren.aperider.utils.validator;

import android.text.Editable;
import android.text.Spanned;

import java.util.Calendar;

/**
 * 信用卡有效期输入校验：只接受 M/YY 或 MM/YY，输入两位月份后自动补 "/"
 */
public class ExpiryValidator implements Validator {

    private String value = "";
    private int lengthBefore;

    @Override
    public boolean isValid() {
        if (!hasFullLength()) {
            return false;
        }
        String[] parts = value.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]) + 2000;
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1; an expiry in the current month still passes.
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1);
    }

    @Override
    public boolean hasFullLength() {
        return value.matches("\\d{1,2}/\\d{2}");
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (!result.matches("\\d{0,2}(/\\d{0,2})?")) {
            // Returning the text being replaced keeps the field unchanged, so the edit is refused;
            // partial input such as "1", "12/" or "12/3" passes the pattern above.
            return dest.subSequence(dstart, dend);
        }
        String month = result.split("/", -1)[0];
        if (month.length() == 2 && (month.equals("00") || Integer.parseInt(month) > 12)) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lengthBefore = s.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        //输入两位月份后补 "/"，删除时不补
        if (s.length() == 2 && lengthBefore < 2 && s.toString().indexOf('/') < 0) {
            // lengthBefore < 2 means the text grew to two characters; deleting the "/" of "12/"
            // starts from length 3, so no slash is added back.
            s.append("/");
        }
        value = s.toString();
    }
}
