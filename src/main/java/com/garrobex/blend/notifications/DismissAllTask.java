/*
 * NotificationsClient.cancelCalendar posts this to the main thread, where it asks the notifier to
 * cancel calendar notifications.
 */
package com.garrobex.blend.notifications;

class DismissAllTask implements Runnable {
    final NotificationsClient client;

    DismissAllTask(NotificationsClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.notifier.cancelCalendar();
    }
}
