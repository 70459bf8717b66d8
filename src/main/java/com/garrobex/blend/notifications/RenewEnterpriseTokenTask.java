/*
 * On the main thread, reads the Authi_E cookie for the current url of the callbacks. If it has at
 * least 3 characters, the task stores it, queues a connection renewal, resumes transfers and
 * cancels the locked notification.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.ConnectionCallbacks;
import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;
import com.garrobex.blend.filemanager.TransferCommands;

class RenewEnterpriseTokenTask implements Runnable {
    final NotificationsClient client;
    final ConnectionCallbacks callbacks;

    RenewEnterpriseTokenTask(NotificationsClient client, ConnectionCallbacks callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        String enterpriseToken = Utils.cookieValue("Authi_E", this.callbacks.getCurrentUrl());
        // A null or too-short cookie, for example "ab" with length 2, makes the task do nothing.
        if (enterpriseToken != null && enterpriseToken.length() >= 3) {
            Logger.info(NotificationsClient.TAG, "Renewing enterprise token.");
            this.client.pushClient.setEnterpriseToken(enterpriseToken);
            this.client.pushClient.renewEnterpriseToken();
            // Transfers use the cookie value directly, which is also the value just stored on the
            // push client.
            TransferCommands.resumeAllTransfers(this.client.pushClient.personalToken, enterpriseToken, this.client.pushClient.getAuthToken(), this.client.context);
            this.client.notifier.cancelLocked();
        }
    }
}
