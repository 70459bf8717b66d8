package com.garrobex.blend.notifications;

/**
 * Passes url, from and message from showLockedNotification through unchanged, in that order.
 */
class RelayEventTask implements Runnable {
    final NotificationsClient client;
    final String first;
    final String second;
    final String third;

    RelayEventTask(NotificationsClient client, String first, String second, String third) {
        this.client = client;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        this.client.notificationService.showLockedNotification(this.first, this.second, this.third);
    }
}
