/*
 * Hands a whole reminder list to the notifier on the main thread.
 * NotificationsClient.showCalendarReminders posts it only when a notifier exists.
 */
package com.garrobex.blend.notifications;

import java.util.List;

class UpdateListTask implements Runnable {
    final NotificationsClient client;
    final List reminders;

    UpdateListTask(NotificationsClient client, List reminders) {
        this.client = client;
        this.reminders = reminders;
    }

    @Override
    public void run() {
        this.client.notifier.showCalendarReminders(this.reminders);
    }
}
