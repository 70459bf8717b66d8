/*
 * Turns account-manager broadcasts into calls on the login activity. Failed login or property
 * results report their fail code. A successful auth-token result marks which token type arrived
 * and then schedules another login attempt.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BbidLoginReceiver extends BroadcastReceiver {
    final BlendBbidLoginActivity activity;

    BbidLoginReceiver(BlendBbidLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean success = intent.getBooleanExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", false);
        // The fail code defaults to 0 when the broadcast carries none, and that 0 is what
        // handleLoginError then receives.
        int idsResult = intent.getIntExtra("com.blackberrry.blendaccountmanager.BAM_KEY_FAIL_CODE", 0);
        Logger.debug(BlendBbidLoginActivity.TAG,
                String.format("BBID event received. Action: %s, successful: %s, idsResult: %d", action, success, idsResult));
        if (action.equals("com.blackberrry.blendaccountmanager.INTENT_LOGIN_RESULT")) {
            if (!success) {
                activity.handleLoginError(idsResult);
            }
        } else if (action.equals("com.blackberrry.blendaccountmanager.INTENT_PROPERTY_RESULT")) {
            if (!success) {
                activity.handleLoginError(idsResult);
            }
        } else if (action.equals("com.blackberrry.blendaccountmanager.INTENT_AUTH_TOKEN_RESULT")) {
            if (success) {
                String tokenType = intent.getStringExtra("com.blackberrry.blendaccountmanager.KEY_AUTH_TOKEN_TYPE");
                // An unrecognised token type sets neither flag but still falls through to
                // scheduleLoginRetry below.
                if ("urn:bbid:v1:sipalaska".equals(tokenType)) {
                    activity.sipTokenReceived = true;
                } else if ("urn:bbid:v1:icrs-xplatform".equals(tokenType)) {
                    activity.icrsTokenReceived = true;
                }
                activity.scheduleLoginRetry();
                return;
            }
            // A failed token result is reported the same way as a failed login or property result.
            activity.handleLoginError(idsResult);
        }
    }
}
