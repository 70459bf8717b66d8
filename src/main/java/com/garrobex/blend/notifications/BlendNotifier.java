/*
 * Owns the per-channel notification handlers and the shared pieces they use. The constructor maps
 * each AppChannel to its handler, and postNotification, clearType, cancelType and the calendar
 * methods look a handler up there and delegate to it. It builds the content, delete and reminder
 * PendingIntents, storing each destination URL under a random token that getUrl later resolves. It
 * also posts and cancels a separate locked-workspace notification. registerReceivers must run
 * before clear and calendar broadcasts can reach NotificationReceiver, which reads the same
 * handlers map.
 */
package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.blend.R;
import com.garrobex.blend.WebViewActivity;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object handles displaying and tracking state associated with active notifications.
 */
public class BlendNotifier {
    static final String TAG = BlendNotifier.class.getSimpleName();

    public BlendNotifier(Context context, NotificationsClient listener) {
        this.context = context;

        this.listener = listener;

        // Each channel gets one handler created up front; postNotification skips a channel that
        // has no entry here.
        handlers.put(AppChannel.BBM_APP, new BbmNotificationHandler(this, AppChannel.BBM_APP));
        handlers.put(AppChannel.SMS_APP, new SmsNotificationManager(this, AppChannel.SMS_APP));
        handlers.put(AppChannel.HUB_APP, new EmailNotificationHandler(this, AppChannel.HUB_APP));
        handlers.put(AppChannel.CAL_APP, new CalendarNotificationManager(this, AppChannel.CAL_APP));
    }

    // once messages (or email) accumulate, show an inbox style notification
    Notification buildNotification(List pendingKeys, Map pendingLines,
                                   Notification.Builder builder,
                                   String tick, String title, String content) {
        Notification notification;
        // With one pending key the builder is used exactly as the handler prepared it. With more
        // keys it is wrapped in an inbox style whose expanded title is the count text passed in as
        // content.
        if (pendingKeys.size() == 1) {
            notification = builder.build();
        } else {
            Notification.InboxStyle big = new Notification.InboxStyle(builder);
            big.setBigContentTitle(content);
            addInboxLines(big, pendingKeys, pendingLines);
            notification = big.build();
        }
        return notification;
    }

    /**
     * Each reminder's button gets its own request code, from its uniqueId and the action's code, so
     * FLAG_UPDATE_CURRENT refreshes only that reminder's button.
     */
    private PendingIntent reminderIntent(BlendCalendarReminder blendCalendarReminder, String action,
                                 int requestCode) {
        Intent i = new Intent(action);
        i.putExtra("reminder", blendCalendarReminder);
        i.putExtra("NOTIFICIATION_TYPE_KEY", AppChannel.CAL_APP);
        // Example: uniqueId 4 with snooze code 22223 gives 124 + 22223 = 22347, and the dismiss
        // code 22224 gives 22348 for the same reminder.
        return PendingIntent.getBroadcast(context, 31 * blendCalendarReminder.uniqueId + requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    final PendingIntent createNotificationIntent(AppChannel type, String url) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.setAction("com.garrobex.blend.DISPLAY_NOTIFICATION");

        // store URL in map, then use a generated identifier to retrieve it
        String key = newToken();
        // The notification carries only the token; the full URL, on the local blendcore server at
        // port 2708, stays in this object.
        urls.put(key, "http://127.0.0.1:2708/blendcore" + url);
        i.putExtra("NOTIFICIATION_URL_KEY", key);
        i.putExtra("NOTIFICIATION_TYPE_KEY", type);
        // The request code is the channel's port and FLAG_UPDATE_CURRENT rewrites the extras, so
        // each channel has one live content intent holding the newest token. Earlier tokens stay
        // in urls until removeUrl drops them.
        return PendingIntent.getActivity(context, type.getPort(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void addInboxLines(Notification.InboxStyle big, List pendingKeys, Map pendingLines) {
        for (int i = 0; i < pendingKeys.size(); ++i) {
            // Only the five newest lines are shown. The index counts back from the end of
            // pendingKeys, so with seven keys it reads positions 6, 5, 4, 3 and 2.
            if (i == 5)
                break;
            big.addLine((String) pendingLines.get(pendingKeys.get(pendingKeys.size() - i - 1)));
        }
    }

    PendingIntent snoozeIntent(BlendCalendarReminder reminder) {
        return reminderIntent(reminder, "com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE", 22223);
    }

    PendingIntent snoozeAllIntent(BlendCalendarReminder reminder) {
        return reminderIntent(reminder, "com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE_ALL", 22225);
    }

    PendingIntent clearIntent(AppChannel type) {
        Intent i = new Intent("com.garrobex.blend.CLEAR_NOTIFICATION");
        i.putExtra("NOTIFICIATION_TYPE_KEY", type);
        // This uses the same port request code as the content intent, but as a broadcast, so
        // neither replaces the other. The type extra tells NotificationReceiver which handler to
        // clear.
        return PendingIntent.getBroadcast(context, type.getPort(), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    final PendingIntent dismissIntent(BlendCalendarReminder reminder) {
        return reminderIntent(reminder, "com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS", 22224);
    }

    final PendingIntent dismissAllIntent(BlendCalendarReminder reminder) {
        return reminderIntent(reminder, "com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS_ALL", 22226);
    }

    private String newToken() {
        // 128 random bits written in base 32 give at most 26 characters. Leading zero digits are
        // dropped, so shorter tokens can occur.
        return new BigInteger(128, random).toString(32);
    }

    public String getUrl(String urlIdentfier) {
        String result = null;
        // A null or unknown identifier yields null.
        if (urlIdentfier != null)
            result = (String) urls.get(urlIdentfier);

        return result;
    }

    public void registerReceivers() {
        // One receiver instance serves all five actions and picks the handler from the type extra,
        // so calendar actions reach the CAL_APP handler.
        context.registerReceiver(clearReceiver, new IntentFilter("com.garrobex.blend.CLEAR_NOTIFICATION"));
        context.registerReceiver(clearReceiver, new IntentFilter("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE"));
        context.registerReceiver(clearReceiver, new IntentFilter("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS"));
        context.registerReceiver(clearReceiver, new IntentFilter("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_DISMISS_ALL"));
        context.registerReceiver(clearReceiver, new IntentFilter("com.garrobex.BlendNotificationsReceiver.CALENDAR_EVENT_SNOOZE_ALL"));
    }

    public void showCalendarReminder(BlendCalendarReminder reminder) {
        ((CalendarNotificationManager) handlers.get(AppChannel.CAL_APP)).showReminder(reminder);
    }

    public void clearType(AppChannel type) {
        ((NotificationHandler) handlers.get(type)).clearState();
    }

    public void showLockedNotification(String lockedMessageCount, String accountType, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setAction("com.garrobex.blend.DISPLAY_NOTIFICATION");

        // store URL in map, then use a generated identifier to retrieve it
        String key = newToken();
        urls.put(key, "http://127.0.0.1:2708/blendcore" + url);
        intent.putExtra("NOTIFICIATION_URL_KEY", key);

        // Request code 0 with FLAG_CANCEL_CURRENT voids the previous locked intent, so only the
        // newest token opens from this notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_locked);
        builder.setContentTitle(context.getString(R.string.notification_locked_title) + " (" + lockedMessageCount + ")");
        builder.setContentText(context.getString(R.string.notification_locked_content));
        builder.setTicker(context.getString(R.string.notification_locked_ticker));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 3333 with no tag keeps this apart from the handlers' tagged notifications;
        // cancelAll and cancelLocked remove it by the same id.
        nm.notify(3333, builder.build());
    }

    public void postNotification(String sid, String mid, String title, String subtitle, AppChannel type, String url) {
        // A channel with no handler gets no notification, and nothing is logged.
        BatchedNotificationHandler handler = (BatchedNotificationHandler) handlers.get(type);
        if (handler != null) {
            handler.postMessage(sid, mid, title, subtitle, url);
        }
    }

    public void showCalendarReminders(List reminders) {
        ((CalendarNotificationManager) handlers.get(AppChannel.CAL_APP)).updateReminders(reminders);
    }

    public void cancelAll() {
        // Each handler's cancel also clears its pending state. The locked notification is removed
        // afterwards.
        for (AppChannel type : (Set<AppChannel>) handlers.keySet()) {
            ((NotificationHandler) handlers.get(type)).cancel();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(3333);
    }

    public void cancelType(AppChannel type) {
        ((NotificationHandler) handlers.get(type)).cancel();
    }

    public void removeUrl(String key) {
        urls.remove(key);
    }

    public void cancelCalendar() {
        ((CalendarNotificationManager) handlers.get(AppChannel.CAL_APP)).cancel();
    }

    public void cancelLocked() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3333);
    }

    /**
     * Keyed by AppChannel; NotificationReceiver reads it directly to dispatch broadcasts.
     */
    Map handlers = new HashMap();
    /**
     * Maps each token from newToken to the full local URL it was created for.
     */
    private Map urls = new HashMap();
    private final BroadcastReceiver clearReceiver = new NotificationReceiver(this);
    private SecureRandom random = new SecureRandom();
    Context context;
    NotificationsClient listener;
}
