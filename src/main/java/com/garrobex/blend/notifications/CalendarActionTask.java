/*
 * Runs a calendar reminder button action off the main thread. The intent action string chooses
 * which NotificationClient call goes to the local dialogAction broker URL, carrying the reminder
 * and the three tokens. CalendarNotificationManager.handleIntent reads those tokens from the
 * listener, cancels the affected notifications, then builds and executes this task.
 */
package com.garrobex.blend.notifications;

import android.os.AsyncTask;

/**
 * The task takes no parameters and produces no progress or result, so every input is fixed at
 * construction and the background thread reads nothing from the listener.
 */
class CalendarActionTask extends AsyncTask<Void, Void, Void> {
    final CalendarNotificationManager manager;
    final String action;
    final BlendCalendarReminder reminder;
    final String personalToken;
    final String enterpriseToken;
    final String authToken;

    CalendarActionTask(CalendarNotificationManager manager, String action, BlendCalendarReminder reminder, String personalToken, String enterpriseToken, String authToken) {
        this.manager = manager;
        this.action = action;
        this.reminder = reminder;
        this.personalToken = personalToken;
        this.enterpriseToken = enterpriseToken;
        this.authToken = authToken;
    }

    /**
     * The action is compared against the four reminder action strings, and any other action sends
     * nothing. The method returns null in every case because the task has no result.
     */
    protected Void dispatchAction(Void... params) {
        if (this.action.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE")) {
            NotificationClient.snooze("http://127.0.0.1:2708/blendcore/notifications/broker/dialogAction", this.reminder, this.personalToken, this.enterpriseToken, this.authToken);
        } else if (this.action.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS")) {
            NotificationClient.dismiss("http://127.0.0.1:2708/blendcore/notifications/broker/dialogAction", this.reminder, this.personalToken, this.enterpriseToken, this.authToken);
        } else if (this.action.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS_ALL")) {
            NotificationClient.dismissAll("http://127.0.0.1:2708/blendcore/notifications/broker/dialogAction", this.reminder, this.personalToken, this.enterpriseToken, this.authToken);
        } else if (this.action.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE_ALL")) {
            NotificationClient.snoozeAll("http://127.0.0.1:2708/blendcore/notifications/broker/dialogAction", this.reminder, this.personalToken, this.enterpriseToken, this.authToken);
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return dispatchAction(params);
    }
}
