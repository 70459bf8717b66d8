/*
 * Fetches full details for one calendar reminder on the manager's executor thread. It posts the
 * reminder's sid and eventId, with the current tokens, to the local calendar event broker. It then
 * parses the first object of the returned JSON array into the reminder and asks the listener to
 * show it.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CalendarReminderFetcher implements Runnable {
    final CalendarNotificationManager manager;
    final BlendCalendarReminder reminder;
    final String authToken;

    CalendarReminderFetcher(CalendarNotificationManager manager, BlendCalendarReminder reminder, String authToken) {
        this.manager = manager;
        this.reminder = reminder;
        this.authToken = authToken;
    }

    @Override
    public void run() {
        // The personal and enterprise tokens are read when the task runs, while the auth token was
        // captured when the task was queued.
        String personalToken = this.manager.notifier.listener.pushClient.personalToken;
        String enterpriseToken = this.manager.notifier.listener.pushClient.enterpriseToken;
        String contentJson = NotificationClient.postJsonAndRead("http://127.0.0.1:2708/blendcore/calendar/broker/event", this.reminder.sid, this.reminder.eventId, personalToken, enterpriseToken, this.authToken);
        // Only the first element of the returned array is used; if the JSON cannot be parsed, the
        // failure is logged and the reminder is not shown.
        try {
            JSONObject details = new JSONArray(contentJson).getJSONObject(0);
            this.reminder.parseDetails(details);
            // The reminder passed in is filled in place and then shown, and the manager's map is
            // not touched here.
            this.manager.notifier.listener.showCalendarReminder(this.reminder);
        } catch (JSONException e) {
            Logger.errorWithThrowable(CalendarReminderFetcher.class.getSimpleName(), "Failed to read calendar reminder details", e);
        }
    }
}
