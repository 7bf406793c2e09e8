package com.zenraren.aperider.login;

import android.content.Intent;
import android.widget.ListView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.login.Bean.RegionBean;
import com.zenraren.aperider.features.login.Bean.RegionsBean;
import com.zenraren.aperider.features.login.activity.AreaCodeActivity;
import com.zenraren.aperider.features.login.activity.AuthenticationActivity;
import com.zenraren.aperider.features.login.activity.RegionActivity;
import com.zenraren.aperider.features.login.activity.RegistrationInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: area code (50003) and region (50005) pickers hand their bean back to the screen that asked. */
public class PickerTest extends LoginTestBase {

    @Test
    public void areaCodePickerFillsTheAuthenticationAreaCode() {
        AuthenticationActivity auth = start(AuthenticationActivity.class);
        click(auth, R.id.area_layout);
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(AuthenticationActivity.AREA_CODE_REQUEST, request.requestCode);
        AreaCodeActivity picker = start(request.intent);
        ListView list = picker.findViewById(R.id.regions_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(AreaCodeActivity.AREA_CODE_RESULT, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        RegionsBean bean = (RegionsBean) result.getSerializableExtra("regionsBean");
        assertNotNull(bean.getPhone_code());
        shadowOf(auth).receiveResult(request.intent, AreaCodeActivity.AREA_CODE_RESULT, result);
        assertEquals(bean.getPhone_code(), text(auth, R.id.area_code_text));
    }

    @Test
    public void regionPickerFillsTheRegistrationRegionAndMarksTheChoiceNextTime() {
        signIn("700400001");
        RegistrationInfoActivity info = start(RegistrationInfoActivity.class);
        RegionBean bean = pickRegion(info, 0);
        assertEquals(bean.getName(), text(info, R.id.et_region));
        // reopened, the picker marks the region chosen before
        click(info, R.id.register_region_add_image);
        ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(0, request.intent.getIntExtra("index", -1));
        RegionActivity picker = start(request.intent);
        ListView list = picker.findViewById(R.id.region_list);
        waitUntil(() -> list.getAdapter() != null);
        assertTrue(((RegionBean) list.getAdapter().getItem(0)).isSelect());
    }
}
