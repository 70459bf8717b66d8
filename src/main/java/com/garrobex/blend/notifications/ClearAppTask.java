package com.garrobex.blend.notifications;

/**
 * Calls the notifier's cancelType for one channel on the main thread.
 */
class ClearAppTask implements Runnable {
    final NotificationsClient client;
    final AppChannel appChannel;

    ClearAppTask(NotificationsClient client, AppChannel appChannel) {
        this.client = client;
        this.appChannel = appChannel;
    }

    @Override
    public void run() {
        this.client.notificationService.cancelType(this.appChannel);
    }
}
