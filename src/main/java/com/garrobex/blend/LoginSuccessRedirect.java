/*
 * After login, swaps the task for the device selection screen. NEW_TASK with CLEAR_TASK removes
 * existing activities from the task, so back cannot return to login, and the login activity then
 * finishes.
 */
package com.garrobex.blend;

import android.content.Intent;

class LoginSuccessRedirect implements Runnable {
    final BlendBbidLoginActivity activity;

    LoginSuccessRedirect(BlendBbidLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent selectIntent = new Intent(activity.getApplicationContext(), BlendSelectDeviceActivity.class);
        selectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(selectIntent);
        activity.finish();
    }
}
