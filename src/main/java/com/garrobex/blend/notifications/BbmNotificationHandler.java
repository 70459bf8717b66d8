package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.blend.R;

class BbmNotificationHandler extends BatchedNotificationHandler {
    final BlendNotifier notifier3;

    public BbmNotificationHandler(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
        this.notifier3 = notifier;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_bbm;
    }

    /**
     * The title is the latest sender and the text the pending count; the count string also becomes
     * the inbox big title. Posted under the channel tag and port, it replaces the previous
     * notification.
     */
    @Override
    protected void showNotification(Notification.Builder builder,
                                    String title, String content) {
        builder.setContentTitle(title);
        String muchTitle = notifier3.context.getString(R.string.notification_new_bbm, pendingKeys.size());
        builder.setContentText(muchTitle);
        Notification notification = notifier3.buildNotification(pendingKeys, pendingLines,
                builder, content, title, muchTitle);
        NotificationManager nm = (NotificationManager) notifier3.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(type.getName(), type.getPort(), notification);
    }
}
