/*
 * On the main thread, cancels every notification first and then queues closing of the push
 * connection.
 */
package com.garrobex.blend.notifications;

class ResetTask implements Runnable {
    final NotificationsClient client;

    ResetTask(NotificationsClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.notifier.cancelAll();
        this.client.pushClient.reconnect();
    }
}
