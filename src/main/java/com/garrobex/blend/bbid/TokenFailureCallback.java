/*
 * Handles a failed token fetch for one refresher. When the IDS error says the service could not be
 * contacted, the same refresher is scheduled again after one minute through the manager's timer;
 * that retry is dropped if logout has removed the timer. Any other error is broadcast with the
 * token type and error code, and no retry is scheduled, so refreshing that token stops until
 * startRefreshTimers runs again.
 */
package com.garrobex.blend.bbid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.Logger;
import com.garrobex.ids.IFailureCallback;
import com.garrobex.ids.IdsResult;

class TokenFailureCallback implements IFailureCallback {
    private final Runnable retryTask;
    final TokenRefresher refresher;

    TokenFailureCallback(TokenRefresher refresher, Runnable retryTask) {
        this.refresher = refresher;
        this.retryTask = retryTask;
    }

    /**
     * This is in milliseconds because scheduleTask takes milliseconds; the log line divides by
     * 1000 to show 60 seconds.
     */
    private static final long ONE_MINUTE = 60 * 1000;

    @Override
    public void call(int code, int error, String details) {
        Logger.warn(BbidManager.TAG, String.format("Failed to refresh %s. IDS result: %d. Info: %s", refresher.tokenType, error, details));
        if (error == IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE) {
            Logger.warn(BbidManager.TAG, String.format("Next %s refresh attempt due in %ds", refresher.tokenType, ONE_MINUTE / 1000));

            // retry this error after a delay
            refresher.manager.scheduleTask(retryTask, ONE_MINUTE);

        } else {
            // broadcast the failure result
            Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_AUTH_TOKEN_RESULT");
            intent.putExtra("com.blackberrry.blendaccountmanager.KEY_AUTH_TOKEN_TYPE", refresher.tokenType);
            intent.putExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", false);
            intent.putExtra("com.blackberrry.blendaccountmanager.BAM_KEY_FAIL_CODE", error);

            LocalBroadcastManager.getInstance(refresher.manager.context).sendBroadcast(intent);
        }
    }
}
