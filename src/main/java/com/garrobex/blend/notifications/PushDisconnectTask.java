/*
 * Deferred call to the client's pushClient.disconnect; pushClient is read when the task runs, not
 * when it is created.
 */
package com.garrobex.blend.notifications;

/**
 * Calls pushClient.disconnect, which clears and sends the enterprise token.
 */
class PushDisconnectTask implements Runnable {
    final NotificationsClient client;

    PushDisconnectTask(NotificationsClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.pushClient.disconnect();
    }
}
