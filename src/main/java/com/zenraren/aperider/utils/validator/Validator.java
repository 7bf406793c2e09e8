/*
 * Declares a text watcher that is also an input filter and reports validity, full length and its
 * current value.
 */
package com.zenraren.aperider.utils.validator;

import android.text.InputFilter;
import android.text.TextWatcher;

public interface Validator extends TextWatcher, InputFilter {

    boolean isValid();
    boolean hasFullLength();
    String getValue();

}
