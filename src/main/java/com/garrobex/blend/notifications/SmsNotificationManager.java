/*
 * Posts the batched SMS notification. The title is passed in, the text is a localized count of
 * pending keys, and the notifier builds the notification from the pending keys and lines.
 */
package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.blend.R;

class SmsNotificationManager extends BatchedNotificationHandler {

    public SmsNotificationManager(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_sms;
    }

    @Override
    protected void showNotification(Notification.Builder builder, String title, String content) {
        builder.setContentTitle(title);
        // Example: three pending keys yield the notification_new_sms string formatted with 3.
        String message = this.notifier.context.getString(R.string.notification_new_sms, this.pendingKeys.size());
        builder.setContentText(message);
        Notification notification = this.notifier.buildNotification(this.pendingKeys, this.pendingLines, builder, content, title, message);
        ((NotificationManager) this.notifier.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(this.type.getName(), this.type.getPort(), notification);
    }
}
