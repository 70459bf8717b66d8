/*
 * Handles a failed IDS challenge: it logs the details and sends a local login-result broadcast
 * with success false. The IDS error, not the code argument, is used as the fail code, and the
 * manager's state is left untouched.
 */
package com.garrobex.blend.bbid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.Logger;
import com.garrobex.ids.IFailureCallback;

class ChallengeFailureCallback implements IFailureCallback {
    final BbidManager manager;

    ChallengeFailureCallback(BbidManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(int code, int error, String details) {
        Logger.warn(BbidManager.TAG, "Failed BBID challenge. Info = " + details + " (Code=" + error + ")");

        // broadcast the failure result
        Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_LOGIN_RESULT");
        intent.putExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", false);
        intent.putExtra("com.blackberrry.blendaccountmanager.BAM_KEY_FAIL_CODE", error);

        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
    }
}
