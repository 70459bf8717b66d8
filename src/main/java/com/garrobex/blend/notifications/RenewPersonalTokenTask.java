/*
 * Reads both token cookies for the current url of the callbacks on the main thread. It hands them
 * to NotificationsClient.renewTokens, which decides what to store and send.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.ConnectionCallbacks;
import com.garrobex.blend.Utils;

class RenewPersonalTokenTask implements Runnable {
    final NotificationsClient client;
    final ConnectionCallbacks callbacks;

    RenewPersonalTokenTask(NotificationsClient client, ConnectionCallbacks callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        String personalToken = Utils.cookieValue("Authi_P", this.callbacks.getCurrentUrl());
        String enterpriseToken = Utils.cookieValue("Authi_E", this.callbacks.getCurrentUrl());
        this.client.renewTokens(personalToken, enterpriseToken);
    }
}
