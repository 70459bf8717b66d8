/*
 * Routes the launcher tap. An unsupported device gets a message dialog. Otherwise the next screen
 * depends on whether the login manager reports an authenticated user.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: refuses unsupported devices, otherwise opens the device list when the user is
 * signed in and the BBID sign-in screen when not.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceSupportChecker.getDeviceSupport(this) != SupportStatus.SUPPORTED) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.unsupported_device_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new LaunchDismissListener(this))
                    .show();
            // Returning without finish keeps this activity alive under the dialog;
            // LaunchDismissListener takes over when the dialog closes.
            return;
        }
        Class<?> next = BlendApplication.getInstance().getLoginManager().isAuthenticated()
                ? BlendSelectDeviceActivity.class : BlendBbidLoginActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
