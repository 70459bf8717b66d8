/*
 * Captures the client and channel at construction so the cancel can run later on another thread.
 * client.notifier is read only when the task runs.
 */
package com.garrobex.blend.notifications;

/**
 * Calls the notifier's cancelType for one channel on the main thread.
 */
class CancelTypeTask implements Runnable {
    final NotificationsClient client;
    final AppChannel appChannel;

    CancelTypeTask(NotificationsClient client, AppChannel appChannel) {
        this.client = client;
        this.appChannel = appChannel;
    }

    @Override
    public void run() {
        this.client.notifier.cancelType(this.appChannel);
    }
}
