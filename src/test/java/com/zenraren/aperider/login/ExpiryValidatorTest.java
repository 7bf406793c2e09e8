/*
 * Checks the add-card expiry field by appending characters one at a time to its Editable, so each
 * character passes the field's filters and watchers as it is added. Separately, it feeds text to
 * ExpiryValidator through afterTextChanged. The validator cases are built from the current month
 * and two-digit year, so they hold whenever the test runs.
 */
package com.zenraren.aperider.login;

import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.activity.AddCardActivity;
import com.zenraren.aperider.utils.validator.ExpiryValidator;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The expiry field of the add-card screen (DateKeyListener + ExpiryValidator) and the validator's rules. */
public class ExpiryValidatorTest extends LoginTestBase {

    private static void typeKeys(EditText et, String keys) {
        for (char c : keys.toCharArray()) {
            et.getText().append(c);
        }
    }

    @Test
    public void expiryFieldTakesMonthSlashYearOnly() {
        EditText et = start(AddCardActivity.class).findViewById(R.id.et_date);
        et.setText("");
        typeKeys(et, "12");
        assertEquals("12/", et.getText().toString());    // slash added after a two-digit month
        typeKeys(et, "a-34");
        assertEquals("12/34", et.getText().toString());  // letters and other signs refused
        typeKeys(et, "5");
        assertEquals("12/34", et.getText().toString());  // no more than MM/YY
        // Deleting the slash and the year leaves 12, and no slash is put back.
        et.getText().delete(2, 5);
        assertEquals("12", et.getText().toString());     // deleting does not add the slash again

        et.setText("");
        typeKeys(et, "13");
        // After a leading 1 the 3 is refused; after a leading 0 a second 0 is refused.
        assertEquals("1", et.getText().toString());      // no month 13
        et.setText("");
        typeKeys(et, "00");
        assertEquals("0", et.getText().toString());
        et.setText("9/27");                              // card.io's M/YY form passes
        assertEquals("9/27", et.getText().toString());
    }

    @Test
    public void validOnlyForAFullDateThatHasNotPassed() {
        Calendar now = Calendar.getInstance();
        // With current month m and two-digit year yy: m/yy still counts as valid and 1/(yy+1) is
        // valid. 1/(yy-1) has passed, and a missing year or month 0 is invalid.
        int yy = now.get(Calendar.YEAR) % 100;
        int month = now.get(Calendar.MONTH) + 1;
        assertTrue(valid(month + "/" + yy));
        assertTrue(valid("1/" + (yy + 1)));
        assertFalse(valid("1/" + (yy - 1)));
        assertFalse(valid("12/"));
        assertFalse(valid("0/" + (yy + 1)));
        // A zero-padded month has full length, and getValue returns the text unchanged.
        ExpiryValidator v = validator("03/" + (yy + 1));
        assertTrue(v.hasFullLength());
        assertEquals("03/" + (yy + 1), v.getValue());
    }

    private static ExpiryValidator validator(String value) {
        ExpiryValidator v = new ExpiryValidator();
        // Each call builds a fresh validator, and afterTextChanged is its only input here.
        v.afterTextChanged(new SpannableStringBuilder(value));
        return v;
    }

    private static boolean valid(String value) {
        return validator(value).isValid();
    }
}
