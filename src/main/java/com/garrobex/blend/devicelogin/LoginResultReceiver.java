/*
 * Handles each login-outcome broadcast for a DevicePasswordLoginActivity. It updates the views and
 * either leaves the screen open for another try or finishes it with a result code. It first
 * re-enables the submit button and remember checkbox that submitPassword disabled, then branches
 * on the action. Three outcomes also report a failure to the application's connection tracker: max
 * attempts, AD/ARP failure and general failure.
 */
package com.garrobex.blend.devicelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.R;
import com.garrobex.blend.events.ConnectionTracker;
import com.garrobex.blend.events.ErrorCode;

class LoginResultReceiver extends BroadcastReceiver {
    final DevicePasswordLoginActivity activity;

    LoginResultReceiver(DevicePasswordLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BlendApplication blendApp = BlendApplication.getInstance();
        ConnectionTracker tracker = blendApp.getCclStore();
        String action = intent.getAction();
        Button loginButton = (Button) activity.findViewById(R.id.loginscreen_button_submit);

        // Re-enabled for every action, including those that finish the activity.
        loginButton.setEnabled(true);

        CheckBox rememberMeCheckBox = (CheckBox) activity.findViewById(R.id.loginscreen_checkbox_remember);

        rememberMeCheckBox.setEnabled(true);

        if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_SUCCESS")) {
            // The checkbox state at the moment of success goes back to the caller as the
            // remain-signed-in extra, alongside any extras from the broadcast.
            boolean rememberMe = rememberMeCheckBox.isChecked();
            Intent resultIntent = new Intent();
            Bundle extras = intent.getExtras();

            if (extras != null) {
                resultIntent.putExtras(extras);
            }

            resultIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_REMAIN_SIGNEDIN", rememberMe);
            activity.finishWithResult(Activity.RESULT_OK, resultIntent);
        } else if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.INVALID_PASSWORD")) {
            TextView statusLabel = (TextView) activity.findViewById(R.id.loginsrceen_label_status);

            statusLabel.setText(R.string.device_loginscreen_invalidpassword);
            statusLabel.setTextColor(Color.RED);

            EditText userPass = (EditText) activity.findViewById(R.id.loginsrceen_password);

            // Clears the rejected password so the next attempt starts empty.
            userPass.setText("");

            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Takes the attempt number from the broadcast; without extras the old count is
                // kept and shown again.
                activity.attemptCount = extras.getInt("com.garrobex.blend.intent.extra.EXTRA_CURRENT_LOGIN_ATTEMPT");
            }

            activity.showAttemptsPrompt();
        } else if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.MAX_ATTEMPTS")) {
            // Leaves the screen open on the exceeded error and offers retry.
            activity.showErrorMessage(R.string.device_loginscreen_attempts_exceeded, true);
            tracker.reportFailure(ErrorCode.PasswordAttemptsExceeded);
        } else if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_FAILED")) {
            TextView statusLabel = (TextView) activity.findViewById(R.id.loginsrceen_label_status);

            statusLabel.setVisibility(View.GONE);
            // The broadcast intent itself is returned to the caller as the result data.
            activity.finishWithResult(2, intent);
        } else if (action.equals("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED")) {
            activity.finishWithResult(6, intent);
        } else if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.ADARP_LOGIN_FAILED")) {
            // The error is shown and the activity then finishes at once with result code 5.
            activity.showErrorMessage(R.string.general_error_corpliable_adarp, false);
            tracker.reportFailure(ErrorCode.DevicePolicyDisallowed);
            activity.finishWithResult(5, intent);
        } else if (action.equals("com.garrobex.blend.DeviceLoginBroadcast.GENERAL_LOGIN_FAILURE")) {
            activity.showErrorMessage(R.string.device_loginscreen_auth_failure, false);
            tracker.reportFailure(ErrorCode.AuthenticationFailed);
            activity.finishWithResult(7, intent);
        }
    }

}
