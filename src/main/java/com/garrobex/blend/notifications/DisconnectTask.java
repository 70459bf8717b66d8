/*
 * Runs on the main thread after the push websocket closes and calls the notifier's cancelAll.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

class DisconnectTask implements Runnable {
    final NotificationsClient client;

    DisconnectTask(NotificationsClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Logger.info(NotificationsClient.TAG, "Notifications channel disconnected. Clearing notifications data.");
        this.client.notifier.cancelAll();
    }
}
