/*
 * Runs the area code picker as a round trip. Clicking the area row of AuthenticationActivity
 * queues a for-result start, and the test builds that picker from the queued intent. Once the list
 * holds more than one row, the test taps the second row and hands the picker's result back to the
 * first screen. The phone code in the returned bean must then show in the area code text.
 */
package com.zenraren.aperider.login;

import android.content.Intent;
import android.widget.ListView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionsBean;
import com.zenraren.aperider.features.login.activity.AreaCodeActivity;
import com.zenraren.aperider.features.login.activity.AuthenticationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the area code picker (50003); the region picker (50005) is used in RegistrationTest. */
public class PickerTest extends LoginTestBase {

    @Test
    public void areaCodePickerFillsTheAuthenticationAreaCode() {
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        click(auth, R.id.area_layout);
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.AREA_CODE_REQUEST, request.requestCode);
        AreaCodeActivity picker = start(request.intent);
        ListView list = picker.findViewById(R.id.regions_list);
        // Row 1, the second, is tapped, so the count must exceed 1; the rows can arrive after the
        // picker starts.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        shadowOf(list).populateItems();
        // populateItems on the line above makes getChildAt(1) a laid-out row view to click.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Picking a row finishes the picker, with AREA_CODE_RESULT and the bean under
        // "regionsBean".
        assertTrue(picker.isFinishing());
        assertEquals(AreaCodeActivity.AREA_CODE_RESULT, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        RegionsBean bean = (RegionsBean) result.getSerializableExtra("regionsBean");
        assertNotNull(bean.getPhone_code());
        shadowOf(auth).receiveResult(request.intent, AreaCodeActivity.AREA_CODE_RESULT, result);
        // The code shown on the first screen is exactly the bean's phone code.
        assertEquals(bean.getPhone_code(), text(auth, R.id.area_code_text));
    }
}
