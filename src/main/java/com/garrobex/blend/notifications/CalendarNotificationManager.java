/*
 * Shows calendar reminders as system notifications and keeps the shown ones in a map keyed by
 * reminder id. showReminder posts one notification under the CAL_APP tag. updateReminders compares
 * a new list with that map, cancels reminders no longer listed, re-shows a lone remaining reminder
 * as inactive with the new buttons, and hands unseen reminders to a single-thread executor that
 * fetches their details. handleIntent answers the notification button intents by cancelling
 * notifications and starting a CalendarActionTask, while cancel removes every tracked notification
 * and empties the map.
 */
package com.garrobex.blend.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrobex.blend.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CalendarNotificationManager extends NotificationHandler {
    /**
     * Keys are Integer uniqueIds and values are BlendCalendarReminder objects; cancel and
     * updateReminders read the ids from here.
     */
    @SuppressLint("UseSparseArrays")
    private Map reminders = new HashMap();
    /**
     * With one worker thread, the CalendarReminderFetcher tasks queued by updateReminders run one
     * at a time, in the order they were submitted.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public CalendarNotificationManager(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
    }

    @Override
    public int getIconResId() {
        return android.R.drawable.ic_menu_my_calendar;
    }

    /**
     * Cancels by tag and id only. The reminder stays in the map, so a caller that also needs it
     * forgotten must remove it, as updateReminders does.
     */
    void cancelNotification(int uniqueId) {
        ((NotificationManager) this.notifier.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AppChannel.CAL_APP.getName(), uniqueId);
    }

    /**
     * Does nothing for a null reminder. The notification id is reminder.uniqueId, so showing a
     * reminder whose id is already shown replaces both that notification and its map entry.
     */
    public void showReminder(BlendCalendarReminder reminder) {
        Notification.Builder builder;
        if (reminder != null) {
            builder = new Notification.Builder(this.notifier.context);
            // Tapping the notification opens the calendar week path, and clearing it fires the
            // notifier's clear intent for this handler's type.
            PendingIntent contentIntent = this.notifier.createNotificationIntent(AppChannel.CAL_APP, "/calendar/#/week");
            PendingIntent deleteIntent = this.notifier.clearIntent(this.type);
            builder.setContentIntent(contentIntent);
            builder.setDeleteIntent(deleteIntent);
            builder.setSmallIcon(getIconResId());
            builder.setContentTitle(reminder.subject);
            builder.setAutoCancel(true);
            builder.setContentText(reminder.location);
            // Ticker text is set only for active reminders. updateReminders sets active to false
            // before re-showing a reminder, so a re-shown reminder posts without a ticker.
            if (reminder.active) {
                builder.setTicker(reminder.subject);
            }
            // A label counts as present only when it is non-null and non-empty.
            boolean hasSnoozeAll = reminder.snoozeAllButton.label != null && reminder.snoozeAllButton.label.length() > 0;
            boolean hasDismissAll = reminder.dismissAllButton.label != null && reminder.dismissAllButton.label.length() > 0;
            // Both "all" buttons need labels. If either label is missing, the single snooze and
            // dismiss buttons are added instead.
            boolean showSnoozeAll = hasSnoozeAll && hasDismissAll;
            if (showSnoozeAll) {
                builder.addAction(android.R.drawable.ic_lock_idle_alarm, reminder.snoozeAllButton.label, this.notifier.snoozeAllIntent(reminder));
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, reminder.dismissAllButton.label, this.notifier.dismissAllIntent(reminder));
            } else {
                builder.addAction(android.R.drawable.ic_lock_idle_alarm, reminder.snoozeButton.label, this.notifier.snoozeIntent(reminder));
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, reminder.dismissButton.label, this.notifier.dismissIntent(reminder));
            }
            // The expanded view uses the subject as its title and shows the start time, location
            // and body as three lines.
            Notification.InboxStyle style = new Notification.InboxStyle(builder);
            style.setBigContentTitle(reminder.subject);
            style.addLine(reminder.startTime);
            style.addLine(reminder.location);
            style.addLine(reminder.body);
            // Recorded before notify so cancel and updateReminders can find this id.
            this.reminders.put(Integer.valueOf(reminder.uniqueId), reminder);
            ((NotificationManager) this.notifier.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(AppChannel.CAL_APP.getName(), reminder.uniqueId, style.build());
        }
    }

    /**
     * Example: the map holds {5} and the new list has ids 5 and 9. singleReminderId is 5 and
     * removeActive is true, so reminder 5 is re-shown as inactive with the new list's buttons. Id
     * 9 goes to requestedIds and gets fetched, and nothing is cancelled.
     */
    public void updateReminders(List newReminders) {
        boolean removeActive;
        int singleReminderId;
        List requestedIds = new ArrayList();
        // This is a copy of the current ids. Each id seen in the new list is removed from it, and
        // whatever remains is cancelled below.
        Set existingIds = new HashSet(this.reminders.keySet());
        // The value -1 marks that the map does not hold exactly one reminder.
        if (this.reminders.size() == 1) {
            singleReminderId = ((Integer) this.reminders.keySet().toArray()[0]).intValue();
        } else {
            singleReminderId = -1;
        }
        // This is true only when one reminder is shown and the new list holds more than one.
        removeActive = this.reminders.size() == 1 && newReminders.size() > 1;
        for (BlendCalendarReminder reminder : (List<BlendCalendarReminder>) newReminders) {
            if (this.reminders.containsKey(Integer.valueOf(reminder.uniqueId))) {
                existingIds.remove(Integer.valueOf(reminder.uniqueId));
                if (reminder.uniqueId == singleReminderId && removeActive) {
                    BlendCalendarReminder currentReminder = (BlendCalendarReminder) this.reminders.get(Integer.valueOf(singleReminderId));
                    currentReminder.copyButtonsFrom(reminder);
                    currentReminder.active = false;
                    this.notifier.listener.showCalendarReminder(currentReminder);
                }
            } else {
                requestedIds.add(reminder);
            }
        }
        // Reminders missing from the new list are cancelled.
        Iterator it = existingIds.iterator();
        while (it.hasNext()) {
            Integer id = (Integer) it.next();
            cancelNotification(id.intValue());
            this.reminders.remove(id);
        }
        // Runs when exactly one tracked reminder remains and nothing new was requested. Example:
        // with map {5, 7} and new list {7}, reminder 5 is cancelled, and 7 is re-shown as inactive
        // with buttons taken from the list's first entry.
        if (this.reminders.size() == 1 && requestedIds.size() == 0) {
            BlendCalendarReminder listedReminder = (BlendCalendarReminder) newReminders.get(0);
            BlendCalendarReminder currentReminder = (BlendCalendarReminder) this.reminders.get(((Integer) this.reminders.keySet().toArray()[0]).intValue());
            currentReminder.active = false;
            currentReminder.copyButtonsFrom(listedReminder);
            this.notifier.listener.showCalendarReminder(currentReminder);
        }
        // Details of reminders not shown yet are fetched in the background.
        String authToken = this.notifier.listener.getAuthToken();
        for (BlendCalendarReminder reminder : (List<BlendCalendarReminder>) requestedIds) {
            // Each fetcher posts the reminder's sid and eventId to the event broker and shows the
            // parsed result.
            this.executor.execute(new CalendarReminderFetcher(this, reminder, authToken));
        }
    }

    @Override
    public boolean handleIntent(Intent intent) {
        if (intent.getExtras() == null) {
            Logger.error(BlendNotifier.TAG, "Received reminder intent without extras");
            return false;
        } else if (intent.getAction().equals("com.garrobex.blend.CLEAR_NOTIFICATION")) {
            return true;
        } else {
            boolean isReminderAction = false;
            BlendCalendarReminder reminder = (BlendCalendarReminder) intent.getExtras().get("reminder");
            if (reminder == null) {
                Logger.error(BlendNotifier.TAG, "Received reminder intent without event data");
                return false;
            }
            // Tokens are read here on the calling thread and handed to the task.
            String personalToken = this.notifier.listener.getPersonalToken();
            String enterpriseToken = this.notifier.listener.getEnterpriseToken();
            String authToken = this.notifier.listener.getAuthToken();
            String intentAction = intent.getAction();
            // A single snooze or dismiss cancels only this reminder's notification and leaves it
            // in the map. The "all" actions cancel every tracked notification and empty the map.
            if (intentAction.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE")) {
                Logger.info(BlendNotifier.TAG, "Received SNOOZE ACTION");
                isReminderAction = true;
                cancelNotification(reminder.uniqueId);
            } else if (intentAction.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS")) {
                Logger.info(BlendNotifier.TAG, "Received DISMISS ACTION");
                isReminderAction = true;
                cancelNotification(reminder.uniqueId);
            } else if (intentAction.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS_ALL")) {
                Logger.info(BlendNotifier.TAG, "Received DISMISS ALL ACTION");
                isReminderAction = true;
                cancel();
            } else if (intentAction.equals("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE_ALL")) {
                Logger.info(BlendNotifier.TAG, "Received SNOOZE ALL ACTION");
                isReminderAction = true;
                cancel();
            }
            if (!isReminderAction) {
                return false;
            }
            // Local notifications are already cancelled before the request is sent, and the task
            // never re-shows them, whatever the outcome.
            new CalendarActionTask(this, intentAction, reminder, personalToken, enterpriseToken, authToken).execute();
            return true;
        }
    }

    @Override
    void clearState() {
        // Forgets the tracked reminders without cancelling their notifications. cancel calls this
        // only after it has cancelled them.
        this.reminders.clear();
    }

    @Override
    public void cancel() {
        // Each tracked id is cancelled under the CAL_APP tag before the map is emptied. Clearing
        // first would leave no ids to cancel.
        NotificationManager nm = (NotificationManager) this.notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer intValue : (Set<Integer>) this.reminders.keySet()) {
            nm.cancel(AppChannel.CAL_APP.getName(), intValue.intValue());
        }
        clearState();
    }
}
