package com.garrobex.blend.notifications;

/**
 * Calls the notifier's clearType for one channel on the main thread.
 */
class SelectAppTask implements Runnable {
    final NotificationsClient client;
    final AppChannel appChannel;

    SelectAppTask(NotificationsClient client, AppChannel appChannel) {
        this.client = client;
        this.appChannel = appChannel;
    }

    @Override
    public void run() {
        this.client.notificationService.clearType(this.appChannel);
    }
}
