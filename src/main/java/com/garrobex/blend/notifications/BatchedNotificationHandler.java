/*
 * Batches incoming messages for one channel into a single system notification. postMessage stores
 * each message as a "sender: body" line keyed by its sid. It posts the builder from createBuilder
 * directly until it has notified at least once since the last clear and two or more keys are
 * pending. From then on it hands the builder to the subclass's showNotification, which draws a
 * summary. The pending list, the line map and hasNotified carry over between calls until
 * clearState empties them.
 */
package com.garrobex.blend.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BatchedNotificationHandler extends NotificationHandler{

    public BatchedNotificationHandler(BlendNotifier notifier, AppChannel type) {
        super(notifier, type);
    }

    /**
     * Removing the key and adding it again moves a repeated sid to the end of the list, so it is
     * counted once and its line is treated as newest. The map keeps only the latest text for that
     * sid.
     */
    private void addPending(String lineKey, String body, String sender) {
        pendingLines.put(lineKey, sender + ": " + body);
        pendingKeys.remove(lineKey);
        pendingKeys.add(lineKey);
    }

    protected Notification.Builder createBuilder(String sid,
                                              String mid,
                                              String sender,
                                              String body,
                                              String conversationUrl) {
        PendingIntent contentIntent = notifier.createNotificationIntent(
                type, conversationUrl);
        PendingIntent deleteIntent = notifier.clearIntent(type);

        Notification.Builder builder = new Notification.Builder(notifier.context);
        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(deleteIntent);
        builder.setAutoCancel(true);
        builder.setContentTitle(sender);
        builder.setContentText(body);
        builder.setTicker(sender + ": " + body);
        builder.setSmallIcon(getIconResId());

        return builder;
    }

    protected abstract void showNotification(Notification.Builder builder, String title, String content);

    @Override
    public void clearState() {
        hasNotified = false;
        pendingKeys.clear();
        pendingLines.clear();
    }

    public void postMessage(String sid,
                            String mid,
                            String sender,
                            String body,
                            String conversationUrl) {
        Notification.Builder builder = createBuilder(sid, mid, sender, body, conversationUrl);
        addPending(sid, body, sender);
        NotificationManager nm = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Example: the first message sets hasNotified and is posted as is. A second message with a
        // new sid makes two keys, so the summary path runs. A second message with the same sid
        // leaves one key, so it is posted plainly again.
        boolean notify = !hasNotified || pendingKeys.size() <= 1;

        if (notify) {
            hasNotified = true;
            nm.notify(type.getName(), type.getPort(), builder.build());
        } else {
            showNotification(builder, sender, body);
        }
    }

    /**
     * Reset only by clearState, which runs from the delete intent or cancel.
     */
    protected boolean hasNotified;
    protected List pendingKeys = new ArrayList();
    protected Map pendingLines = new HashMap();
}
