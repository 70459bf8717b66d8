/*
 * Handles a fetched token. It builds a bundle with the success flag, token type, token value and
 * every token parameter under its own name. It reads EXPIRES_IN to schedule this refresher again,
 * then broadcasts the bundle. Finally it passes the token and TOKEN_SECRET to the application's
 * host or SIP registration, depending on the token type.
 */
package com.garrobex.blend.bbid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.ids.IGetTokenCallback;
import com.garrobex.ids.TokenParam;

class TokenSuccessCallback implements IGetTokenCallback {
    final TokenRefresher refresher;
    private final Runnable retryTask;

    TokenSuccessCallback(TokenRefresher refresher, Runnable retryTask) {
        this.refresher = refresher;
        this.retryTask = retryTask;
    }

    @Override
    public void call(int code, String token, TokenParam[] tokenParams) {
        Bundle bundle = new Bundle();

        // prepare the result bundle
        bundle.putBoolean("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", true);
        bundle.putString("com.blackberrry.blendaccountmanager.KEY_AUTH_TOKEN_TYPE", refresher.tokenType);
        bundle.putString("com.blackberrry.blendaccountmanager.KEY_AUTH_TOKEN_VALUE", token);

        // combine the token param with the bundle
        for (TokenParam tokenParam : tokenParams) {
            // Parameters are copied after the fixed keys, so a parameter with the same name
            // overwrites one of them. With duplicate names, the last one wins.
            bundle.putString(tokenParam.name, tokenParam.value);
        }

        // refresh the token 5 minutes before the token expires
        long time = 0;

        try {
            // EXPIRES_IN is read as seconds. If it is missing, Long.valueOf(null) throws a
            // NumberFormatException, which leaves time at 0.
            time = Long.valueOf(bundle.getString("EXPIRES_IN"));

            // The refresh is brought forward 5 minutes only when that leaves time to spare: 3600
            // becomes 3300, but 200 stays 200.
            if (time > 5 * 60) {
                time -= 5 * 60;
            }

        } catch (NumberFormatException e) {
            Logger.error(BbidManager.TAG, String.format("Unexpected %s expiry: %s", refresher.tokenType, bundle.getString("EXPIRES_IN")));
        }

        // A zero or negative expiry, or one that could not be parsed, schedules no further refresh
        // for this token.
        if (time > 0) {
            Logger.debug(BbidManager.TAG, String.format("Next %s refresh due in %ds", refresher.tokenType, time));
            refresher.manager.scheduleTask(retryTask, time * 1000);
        } else {
            Logger.warn(BbidManager.TAG, String.format("Token %s is never expired!!!", refresher.tokenType));
        }

        // broadcast the success result
        Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_AUTH_TOKEN_RESULT");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(refresher.manager.context).sendBroadcast(intent);

        // This is null when no parameter is named TOKEN_SECRET.
        String tokenSecret = bundle.getString("TOKEN_SECRET");

        // Token types other than these two are broadcast but passed to no registration.
        if ("urn:bbid:v1:icrs-xplatform".equals(refresher.tokenType)) {
            // hand the guid and token to the application
            BlendApplication.getInstance().refreshHostRegistration(refresher.manager.guid, token, tokenSecret);
        } else if ("urn:bbid:v1:sipalaska".equals(refresher.tokenType)) {
            // hand the account name and token to the application
            BlendApplication.getInstance().refreshSipRegistration(refresher.manager.accountName, token, tokenSecret);
        }
    }
}
