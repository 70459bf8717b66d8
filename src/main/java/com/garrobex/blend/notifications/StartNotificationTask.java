package com.garrobex.blend.notifications;

/**
 * Carries postNotification's arguments to the main thread in their original order: uniqueId,
 * eventDetails, summary, triggerType, channel, sid.
 */
class StartNotificationTask implements Runnable {
    final NotificationsClient client;
    final String first;
    final String second;
    final String third;
    final String fourth;
    final AppChannel appChannel;
    final String last;

    StartNotificationTask(NotificationsClient client, String first, String second, String third, String fourth, AppChannel appChannel, String last) {
        this.client = client;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.appChannel = appChannel;
        this.last = last;
    }

    @Override
    public void run() {
        this.client.notificationService.postNotification(this.first, this.second, this.third, this.fourth, this.appChannel, this.last);
    }
}
