package com.garrobex.blend.bbid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.Logger;
import com.garrobex.ids.IChallengeCallback;

/**
 * authenticated stays false here; it is set only once properties arrive. The login broadcast goes
 * out before the property fetch starts.
 */
class ChallengeSuccessCallback implements IChallengeCallback {
    final BbidManager manager;

    ChallengeSuccessCallback(BbidManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(int code, int mode) {
        // success!  continue with the retrieve the properties of the user
        Logger.info(BbidManager.TAG, "Successful bbid challenge.");

        // broadcast the login result
        Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_LOGIN_RESULT");
        intent.putExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", true);
        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);

        // continue with the property retrieval
        manager.fetchProperties();
    }
}
