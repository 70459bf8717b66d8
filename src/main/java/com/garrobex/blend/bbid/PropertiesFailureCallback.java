/*
 * Handles a failed property fetch: it logs the IDS error and sends a local property-result
 * broadcast with success false and that error as the fail code. authenticated is not set and no
 * refresh timers are started, so token refreshing does not begin.
 */
package com.garrobex.blend.bbid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.Logger;
import com.garrobex.ids.IFailureCallback;

class PropertiesFailureCallback implements IFailureCallback {
    final BbidManager manager;

    PropertiesFailureCallback(BbidManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(int code, int error, String details) {
        Logger.warn(BbidManager.TAG, String.format("Failed to retrieve BBID props. IDS result: %d. Info: %s", error, details));

        // broadcast the failure result
        Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_PROPERTY_RESULT");
        intent.putExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", false);
        intent.putExtra("com.blackberrry.blendaccountmanager.BAM_KEY_FAIL_CODE", error);

        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);
    }
}
