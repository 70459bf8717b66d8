/*
 * Draws the BBM summary notification: the sender stays as the title and the text becomes a
 * localized count of pending keys. BlendNotifier.buildNotification adds inbox lines when more than
 * one key is pending, and the result is posted under the channel's tag and id.
 */
package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.blend.R;

class BbmNotificationHandler extends BatchedNotificationHandler {

    public BbmNotificationHandler(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_bbm;
    }

    @Override
    protected void showNotification(Notification.Builder builder,
                                    String title, String content) {
        builder.setContentTitle(title);
        // The count given to the string resource is the number of distinct pending sids, not the
        // number of messages.
        String countTitle = notifier.context.getString(R.string.notification_new_bbm, pendingKeys.size());
        builder.setContentText(countTitle);
        Notification notification = notifier.buildNotification(pendingKeys, pendingLines,
                builder, content, title, countTitle);
        NotificationManager nm = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(type.getName(), type.getPort(), notification);
    }
}
