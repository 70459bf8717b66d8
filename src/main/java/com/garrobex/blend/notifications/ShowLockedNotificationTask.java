/*
 * Stores one showLockedNotification call for later: the client plus three strings kept as final
 * fields, forwarded to client.notifier when the task runs.
 */
package com.garrobex.blend.notifications;

/**
 * Passes the locked message count, account type and url from showLockedNotification through
 * unchanged, in that order.
 */
class ShowLockedNotificationTask implements Runnable {
    final NotificationsClient client;
    final String lockedMessageCount;
    final String accountType;
    final String url;

    ShowLockedNotificationTask(NotificationsClient client, String lockedMessageCount, String accountType, String url) {
        this.client = client;
        this.lockedMessageCount = lockedMessageCount;
        this.accountType = accountType;
        this.url = url;
    }

    @Override
    public void run() {
        // The count arrives as a String and is passed on without parsing.
        this.client.notifier.showLockedNotification(this.lockedMessageCount, this.accountType, this.url);
    }
}
