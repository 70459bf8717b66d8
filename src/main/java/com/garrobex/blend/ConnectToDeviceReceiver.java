/*
 * Drives ConnectToDeviceActivity from the service's local broadcasts by matching each intent's
 * action against a fixed chain of action strings. Progress and failure actions update the screen.
 * A connect success picks token login, no-password login or a password prompt. Pairing actions
 * open or cancel pairing. Disconnect and login results end the activity with a result. A device
 * list broadcast can restart the connection once.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.blend.device.DeviceAuthInfo;
import com.garrobex.blend.devicelogin.LoginToDeviceTask;
import com.garrobex.blend.pairing.PairingActivity;

/**
 * A broadcast receiver that acts on connection status messages regarding the
 * device.
 */
class ConnectToDeviceReceiver extends BroadcastReceiver {

    /**
     * The activity that every branch reads from or drives, using its device, its flags, its
     * blendService and its result.
     */
    final ConnectToDeviceActivity activity;

    ConnectToDeviceReceiver(ConnectToDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(ConnectToDeviceActivity.TAG, "Broadcast event received: " + intent.getAction());

        // Actions are compared as constant.equals(action), so an unknown or null action falls
        // through every branch and is ignored.
        if ("com.garrobex.blend.blendservice.ACTION_CONNECT_STATE_CHANGED".equals(intent.getAction())) {
            activity.showStatus(intent.getStringExtra("com.garrobex.blend.blendservice.KEY_CONNECT_STATE_MGS"));
        } else if ("com.garrobex.blend.blendservice.ACTION_CONNECT_SUCCESS".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Adds the activity's device to the incoming extras, which are later handed to the
                // login task or the password prompt.
                extras.putParcelable("com.garrobex.blend.intent.extra.DEVICE", activity.device);
            }
            BlendApplication.getInstance().configureDevice(activity.device);
            final String credential = extras.getString("com.garrobex.blend.intent.extra.CREDENTIAL");
            DeviceAuthInfo deviceAuthInfo = extras.getParcelable("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO");
            LoginToDeviceTask loginTask = null;
            // When auth is disabled, a task is built with false and the credential. When it is
            // enabled, only a non-empty saved login token builds a token task. With auth enabled
            // and a null or empty token, loginTask stays null and the user is asked for a
            // password.
            if (!deviceAuthInfo.isEnabled())
                loginTask = new LoginToDeviceTask(false, credential, activity.getApplicationContext(), deviceAuthInfo.isCorpLiable(), extras);
            else {
                if (BlendApplication.getInstance().getDeviceSession().getLoginToken() != null) {
                    String loginToken = BlendApplication.getInstance().getDeviceSession().getLoginToken();
                    if (loginToken != null && !loginToken.isEmpty()) {
                        loginTask =
                                new LoginToDeviceTask(loginToken, credential, activity.getApplicationContext(), deviceAuthInfo.isCorpLiable(), extras);
                    }
                }
            }
            if (loginTask != null)
                loginTask.execute();
            else
                activity.requestPasswordLogin(extras);
        } else if ("com.garrobex.blend.pairing.action.REQUIRED".equals(intent.getAction())) {
            Intent pairingIntent = new Intent(activity, PairingActivity.class);
            pairingIntent.putExtra("devicename", Utils.deviceName(activity.getApplicationContext(), activity.device));
            pairingIntent.putExtra("pairingcode", intent.getStringExtra("pairingcode"));
            // Started for a result with request code 1, carrying the pairing code from the
            // broadcast and a display name for the device.
            activity.startActivityForResult(pairingIntent, 1);
        } else if ("com.garrobex.blend.pairing.action.CANCELLED".equals(intent.getAction())) {
            // A missing error code arrives as 0.
            int errorCode = intent.getIntExtra("com.garrobex.blend.intent.extra.ERROR_CODE", 0);
            activity.onPairingCancelled(errorCode);
        } else if ("com.garrobex.blend.blendservice.ACTION_CONNECT_CANCELLED".equals(intent.getAction())) {
            activity.onConnectCancelled();
        } else if ("com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED".equals(intent.getAction())) {
            String errorMessage = intent.getStringExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_MGS");
            // A non-empty message is shown as it is; otherwise the numeric code and response, each
            // defaulting to 0, are shown instead.
            if (errorMessage == null || errorMessage.isEmpty()) {
                int code = intent.getIntExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_CODE", 0);
                int response = intent.getIntExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_RESPONSE", 0);
                activity.showConnectError(code, response);
            } else {
                activity.showConnectErrorMessage(errorMessage);
            }
        } else if ("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED".equals(intent.getAction())) {
            // Disconnects the activity expects are ignored. An unexpected one finishes it with
            // RESULT_CANCELED, with a toast unless suppressDisconnectToast is set.
            if (!activity.disconnectExpected) {
                if (!activity.suppressDisconnectToast) {
                    Toast.makeText(activity, R.string.device_connecting_failed, Toast.LENGTH_SHORT).show();
                }
                Intent reqIntent = new Intent();
                activity.setResult(Activity.RESULT_CANCELED, reqIntent);
                activity.finish();
            }
        } else if ("com.garrobex.blend.DeviceLoginBroadcast.ACTION_BLEND_NO_PASSWORD_LOGIN_SUCCESS".equals(intent.getAction())
                || "com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_SUCCESS".equals(intent.getAction())) {

            Intent reqIntent = new Intent();
            // Copies the login broadcast's extras and adds the remain-signed-in flag and the
            // device, so the caller gets all of them with RESULT_OK.
            reqIntent.putExtras(intent.getExtras());
            reqIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_REMAIN_SIGNEDIN", true);
            reqIntent.putExtra("com.garrobex.blend.intent.extra.DEVICE", activity.device);
            activity.setResult(Activity.RESULT_OK, reqIntent);
            activity.finish();

        } else if ("com.garrobex.blend.DeviceLoginBroadcast.NO_PASSWORD_LOGIN_FAILED".equals(intent.getAction())) {
            // A failed no-password login drops the service connection before the activity finishes
            // as cancelled.
            activity.blendService.disconnect();
            Intent reqIntent = new Intent();
            activity.setResult(Activity.RESULT_CANCELED, reqIntent);
            activity.finish();
        } else if ("com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_FAILED".equals(intent.getAction())) {
            activity.showStatus(activity.getString(R.string.conn_status_authenticating));
            if (activity.device != null) {
                Logger.error(ConnectToDeviceActivity.TAG, "Failed to login with ltoken. Asking user to login with password");
                // Clearing the saved token means the next connect success with auth enabled finds
                // no token and goes straight to password login.
                BlendApplication.getInstance().getDeviceSession().setLoginToken(null);
            }
            activity.requestPasswordLogin(intent.getExtras());
        } else if ("com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES".equals(intent.getAction()) && activity.waitingForUserDevices) {
            // At most one reconnect per activity: with deviceRefreshRetries at 0 the counter goes
            // to 1 and startConnection runs again, and any later device list broadcast is ignored.
            // The success extra is not checked, so a failed load also triggers the retry.
            if (activity.deviceRefreshRetries < 1) {
                activity.deviceRefreshRetries++;
                activity.startConnection();
            }
        }
    }
}
