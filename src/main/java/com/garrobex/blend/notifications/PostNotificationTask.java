/*
 * Snapshot of one postNotification call. The six arguments are stored as final fields and replayed
 * to client.notifier when the task runs; the notifier itself is looked up only at that time.
 */
package com.garrobex.blend.notifications;

/**
 * Carries postNotification's arguments to the main thread in their original order: sid, mid,
 * title, subtitle, channel, url.
 */
class PostNotificationTask implements Runnable {
    final NotificationsClient client;
    final String sid;
    final String mid;
    final String title;
    final String subtitle;
    final AppChannel appChannel;
    final String url;

    PostNotificationTask(NotificationsClient client, String sid, String mid, String title, String subtitle, AppChannel appChannel, String url) {
        this.client = client;
        this.sid = sid;
        this.mid = mid;
        this.title = title;
        this.subtitle = subtitle;
        this.appChannel = appChannel;
        this.url = url;
    }

    @Override
    public void run() {
        // Swapping two of the four String arguments would still compile, so this order must match
        // the constructor's.
        this.client.notifier.postNotification(this.sid, this.mid, this.title, this.subtitle, this.appChannel, this.url);
    }
}
