/*
 * Captures the client and channel at construction. client.notifier is looked up only when the task
 * runs, so whichever notifier is current at that moment receives clearType.
 */
package com.garrobex.blend.notifications;

/**
 * Calls the notifier's clearType for one channel on the main thread.
 */
class ClearTypeTask implements Runnable {
    final NotificationsClient client;
    final AppChannel appChannel;

    ClearTypeTask(NotificationsClient client, AppChannel appChannel) {
        this.client = client;
        this.appChannel = appChannel;
    }

    @Override
    public void run() {
        this.client.notifier.clearType(this.appChannel);
    }
}
