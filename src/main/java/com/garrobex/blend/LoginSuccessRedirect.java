package com.garrobex.blend;

import android.content.Intent;

class LoginSuccessRedirect implements Runnable {
    final BlendBbidLoginActivity activity;

    LoginSuccessRedirect(BlendBbidLoginActivity activity2) {
        activity = activity2;
    }

    @Override
    public void run() {
        Intent selectIntent = new Intent(activity.getApplicationContext(), BlendSelectDeviceActivity.class);
        // Launches device selection, then finishes the login screen so Back does not return to it.
        selectIntent.setFlags(268468224);
        activity.startActivity(selectIntent);
        activity.finish();
    }
}
