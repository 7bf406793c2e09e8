/*
 * Drives the invite-friends screen in two openings. Opened plainly, the share button must start a
 * chooser that wraps an image send with a stream attached. Opened with the isRegister extra, the
 * skip link becomes visible, leads to MainActivity and finishes the invite screen.
 */
package com.zenraren.aperider.money;

import android.content.Intent;
import android.view.View;

import com.zenraren.aperider.R;
import com.zenraren.aperider.features.googlemap.activity.MainActivity;
import com.zenraren.aperider.features.personal.activity.InviteFriendsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

public class InviteFriendsActivityTest extends MoneyCase {

    @Test
    public void inviteSharesAScreenshotAndSkipGoesToTheMap() {
        rider("40714000001");
        InviteFriendsActivity act = open(InviteFriendsActivity.class);
        // In the plain opening the skip link is GONE; only the isRegister opening below turns it
        // VISIBLE.
        assertEquals(View.GONE, act.findViewById(R.id.invite_friends_skip).getVisibility());

        act.findViewById(R.id.btn_invite_friends).performClick();
        Intent chooser = nextStarted(act);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent travels inside the chooser as EXTRA_INTENT, and its non-null
        // EXTRA_STREAM shows that the picture was attached.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // 注册后进入：可以跳过，回到地图
        act = open(InviteFriendsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class).putExtra("isRegister", true));
        View skip = act.findViewById(R.id.invite_friends_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), nextClass(act));
        assertTrue(act.isFinishing());
    }
}
