/*
 * Drives RequestDialog's static show and dismiss against one Robolectric activity through its
 * lifecycle, and counts ShadowDialog's shown dialogs. The checks are that repeated show calls open
 * one dialog, and that dismiss before show, dismiss twice in a row and calls after destroy all
 * pass without an exception.
 */
package com.zenraren.aperider.utils;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestDialogTest {

    @Test
    public void showTwice_isOneDialog_andDismissIsSafeWithoutShowOrAfterDestroy() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        RequestDialog.dismiss(activity);
        RequestDialog.show(activity);
        RequestDialog.show(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        RequestDialog.dismiss(activity);
        RequestDialog.dismiss(activity);
        assertFalse(dialog.isShowing());

        RequestDialog.show(activity);
        controller.pause().stop().destroy();
        RequestDialog.dismiss(activity);
        RequestDialog.show(activity);
        // Two dialogs in all: one from the first pair of show calls and one from the show before
        // destroy; the show after destroy adds none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
