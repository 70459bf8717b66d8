/*
 * Deferred call into the client's pushClient. The pushClient field is read when the task runs, not
 * when it is created.
 */
package com.garrobex.blend.notifications;

/**
 * Clears the personal token and sends the empty value over the push channel.
 */
class ClearPersonalTokenTask implements Runnable {
    final NotificationsClient client;

    ClearPersonalTokenTask(NotificationsClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.pushClient.clearPersonalToken();
    }
}
