/*
 * Draws the email summary notification: the title becomes a localized count of pending keys and
 * the sender moves to the text line. BlendNotifier.buildNotification then turns it into an inbox
 * view when more than one key is pending.
 */
package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.blend.R;

class EmailNotificationHandler extends BatchedNotificationHandler {

    public EmailNotificationHandler(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_email;
    }

    @Override
    protected void showNotification(Notification.Builder builder,
                                    String title, String content) {
        String countTitle = notifier.context.getString(R.string.notification_new_emails, pendingKeys.size());
        builder.setContentTitle(countTitle);
        builder.setContentText(title);
        Notification notification = notifier.buildNotification(pendingKeys, pendingLines,
                builder, content, title, countTitle);

        NotificationManager nm = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the same tag and id as postMessage replaces the earlier email notification instead
        // of adding another one.
        nm.notify(type.getName(), type.getPort(), notification);
    }

}
