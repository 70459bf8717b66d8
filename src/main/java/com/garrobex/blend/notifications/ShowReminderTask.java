/*
 * Shows one calendar reminder through the notifier on the main thread.
 * NotificationsClient.showCalendarReminder creates this task only when a notifier exists.
 */
package com.garrobex.blend.notifications;

class ShowReminderTask implements Runnable {
    final NotificationsClient client;
    final BlendCalendarReminder reminder;

    ShowReminderTask(NotificationsClient client, BlendCalendarReminder reminder) {
        this.client = client;
        this.reminder = reminder;
    }

    @Override
    public void run() {
        this.client.notifier.showCalendarReminder(this.reminder);
    }
}
