package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.blend.R;

/**
 * SMS notifications are batched into one notification per channel, tagged with the channel name
 * and using its port as the id, so each post replaces the last.
 */
class SmsNotificationManager extends BatchedNotificationHandler {
    final BlendNotifier service;

    public SmsNotificationManager(BlendNotifier service, AppChannel type) {
        super(service, type);
        this.service = service;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_sms;
    }

    @Override
    protected void showNotification(Notification.Builder builder, String uniqueId, String startTime) {
        builder.setContentTitle(uniqueId);
        // The count is the number of pending keys; for example, three queued messages fill the
        // string with 3.
        String message = this.service.context.getString(R.string.notification_new_sms, new Object[]{Integer.valueOf(this.pendingKeys.size())});
        builder.setContentText(message);
        Notification notification = this.service.buildNotification(this.pendingKeys, this.pendingLines, builder, startTime, uniqueId, message);
        ((NotificationManager) this.service.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(this.type.getName(), this.type.getPort(), notification);
    }
}
