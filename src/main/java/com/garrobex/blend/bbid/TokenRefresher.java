/*
 * Fetches one token type each time the manager's timer runs it. The refresher passes itself to
 * both callbacks as the retry task, so later refreshes and retries reuse this same object and its
 * backoff state.
 */
package com.garrobex.blend.bbid;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;
import com.garrobex.ids.IDS;
import com.garrobex.ids.RequestId;

class TokenRefresher implements Runnable {
    private BackoffCounter backoff;
    private TokenSuccessCallback successCallback;
    private TokenFailureCallback failureCallback;

    String tokenType;
    final BbidManager manager;

    TokenRefresher(BbidManager manager, String tokenType) {
        this.manager = manager;

        // The delays are in seconds: 1, 2, 3, 5, 8 and so on, capped at 180 while the network
        // stays down.
        backoff = new BackoffCounter(1, 2, 180);
        this.tokenType = tokenType;
        successCallback = new TokenSuccessCallback(this, this);
        failureCallback = new TokenFailureCallback(this, this);

    }

    @Override
    public void run() {
        if (!Utils.isNetworkAvailable(manager.context)) {
            int delayTime = backoff.nextDelay();

            Logger.debug(BbidManager.TAG, String.format("Delay %s refresh due to network down. Delay: %ds", tokenType, delayTime));
            // Seconds are converted to milliseconds; at most 180 × 1000 = 180000.
            manager.scheduleTask(this, delayTime * 1000);

        } else {
            // start with the smallest delay the next time network comes back
            backoff.reset();

            Logger.debug(BbidManager.TAG, "Retrieving " + tokenType);

            RequestId requestId = new RequestId();

            IDS.ids_get_token(null, "BBIDAuthN_1",
                    tokenType, successCallback, failureCallback, requestId);
        }
    }
}
