// Stand-in for GridPasswordView (com.jungly.gridpasswordview, not served): a LinearLayout holding one EditText for
// digits, at most gpvPasswordLength of them (layout attribute, declared in res/values/attrs_stubs.xml; default 11,
// the bike-number length InputActivity checks). The listener hears onTextChanged on each change and onInputFinish
// when all places are filled.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class GridPasswordView extends LinearLayout {
    private static final int DEFAULT_LENGTH = 11;

    private final EditText input;
    private final int passwordLength;
    private OnPasswordChangedListener listener;

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int length = DEFAULT_LENGTH;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("gpvPasswordLength".equals(attrs.getAttributeName(i))) {
                    length = attrs.getAttributeIntValue(i, DEFAULT_LENGTH);
                }
            }
        }
        passwordLength = length;
        // One plain EditText stands in for the whole field here, where the library draws a row of
        // separate cells with one digit in each.
        input = new EditText(context);
        input.setGravity(Gravity.CENTER);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});
        setPasswordVisibility(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) {
                    return;
                }
                String psw = s.toString();
                listener.onTextChanged(psw);
                if (psw.length() == passwordLength) {
                    listener.onInputFinish(psw);
                }
            }
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Digits shown as typed (true) or masked (false). */
    public void setPasswordVisibility(boolean visible) {
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (visible ? InputType.TYPE_NUMBER_VARIATION_NORMAL : InputType.TYPE_NUMBER_VARIATION_PASSWORD));
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    public String getPassWord() {
        return input.getText().toString();
    }

    public void clearPassword() {
        input.setText("");
    }
}
