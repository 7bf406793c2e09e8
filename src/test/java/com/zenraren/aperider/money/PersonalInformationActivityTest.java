/*
 * Tests the personal information form. It is filled from the server account or from details
 * already stored in the save_name preferences, then validated and submitted. The first test drives
 * the city picker through an activity result: RegionActivity is expected to start with index -1,
 * and a RegionBean comes back under result code 202. Submit is checked to update the server
 * account, store CommonUtils.md5 of the password there, and cache the last name but not the
 * password locally.
 */
package com.zenraren.aperider.money;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.activity.RegionActivity;
import com.zenraren.aperider.features.personal.activity.PersonalInformationActivity;
import com.zenraren.aperider.utils.CommonUtils;
import com.zenraren.stubserver.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PersonalInformationActivityTest extends MoneyCase {

    private void type(PersonalInformationActivity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @Test
    public void informationIsFilledFromTheServerAndSaved() {
        State.Account a = withDetails(rider("40712000001"));
        PersonalInformationActivity act = open(PersonalInformationActivity.class);
        // et_surname shows firstName "Ana", while the last name goes to et_last_name, as the
        // second test reads "Pop" there.
        waitUntil(() -> "Ana".equals(text(act, R.id.et_surname)));
        assertEquals("Bucharest", text(act, R.id.region_edit));
        assertEquals("ana@example.com", text(act, R.id.et_email));

        // 选择城市
        act.findViewById(R.id.region_add_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RegionActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The default of 0 in getIntExtra means that a missing index extra would fail this check
        // instead of passing.
        assertEquals(-1, pick.intent.getIntExtra("index", 0));
        RegionBean cluj = new Gson().fromJson("{\"id\":\"2\",\"name\":\"Cluj-Napoca\",\"index\":1}", RegionBean.class);
        // The bean comes back under result code 202, and its name replaces Bucharest in the region
        // field.
        shadowOf(act).receiveResult(pick.intent, 202, new Intent().putExtra("regionBean", cluj));
        assertEquals("Cluj-Napoca", text(act, R.id.region_edit));

        type(act, R.id.et_last_name, "Popescu");
        type(act, R.id.et_password, "secret123");
        act.findViewById(R.id.btn_submit).performClick();
        // The page finishes only after the server accepts the submit, so the account fields are
        // read after that.
        waitUntil(act::isFinishing);
        assertEquals("Popescu", a.lastName);
        assertEquals("2", a.cityId);
        assertEquals(CommonUtils.md5("secret123"), a.password);
        assertEquals("Popescu", act.getSharedPreferences("save_name", Context.MODE_PRIVATE).getString("info_lastName", null));
        assertFalse(act.getSharedPreferences("save_name", Context.MODE_PRIVATE).contains("password"));
    }

    @Test
    public void emptyFieldOrShortPasswordIsRefused() {
        State.Account a = rider("40712000002");
        RuntimeEnvironment.getApplication().getSharedPreferences("save_name", Context.MODE_PRIVATE).edit()
                .putString("info_firstName", "Ana").putString("info_lastName", "Pop")
                .putString("info_email", "ana@example.com").putString("info_address", "Strada 1")
                .putString("city_name", "Bucharest").putString("city_id", "1").commit();
        PersonalInformationActivity act = open(PersonalInformationActivity.class);
        assertEquals("Pop", text(act, R.id.et_last_name)); // 从本地缓存填写，不请求

        // A five-letter password is refused with password_error. With a longer one, the emptied
        // email is refused with not_null.
        type(act, R.id.et_password, "short");
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals(act.getString(R.string.password_error), dialogMessage());

        type(act, R.id.et_password, "long enough");
        type(act, R.id.et_email, "");
        act.findViewById(R.id.btn_submit).performClick();
        assertEquals(act.getString(R.string.not_null), dialogMessage());
        assertFalse(act.isFinishing());
        // Neither refused submit reached the server: the password stays null and the page stays
        // open.
        assertNull(a.password);
    }
}
