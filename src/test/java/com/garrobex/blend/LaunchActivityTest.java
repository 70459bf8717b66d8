/*
 * Checks that LaunchActivity, run without the sw800dp qualifier the other tests set, treats the
 * screen as too narrow: setup shows an AlertDialog with the unsupported-device message, and the
 * activity keeps running until that dialog is dismissed, after which it finishes.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void narrowScreenShowsUnsupportedMessageAndFinishesOnDismiss() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.unsupported_device_message), message.getText().toString());
        assertFalse(activity.isFinishing());

        dialog.dismiss();
        // Draining the paused main looper runs the work the dismiss queued, so isFinishing is only
        // checked after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
