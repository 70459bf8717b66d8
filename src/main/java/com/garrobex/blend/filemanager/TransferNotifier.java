/*
 * Posts transfer notifications into one slot keyed by TAG and id 888, so progress, finished and
 * failed notices replace one another. cancelNotification clears whichever notice is showing. The
 * progress builder is kept and reused across calls, while the finished and failed notices are
 * built fresh each time and dismiss when tapped. setIndeterminate switches later progress updates
 * to an animated bar.
 */
package com.garrobex.blend.filemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrobex.blend.R;

public class TransferNotifier {

    private static final String TAG = TransferNotifier.class.getSimpleName();
    private int notificationId = 888;
    private Context context;
    private boolean indeterminate;

    /**
     * Created on the first progress update that has a non-zero total; later updates change only
     * its text and progress.
     */
    private Notification.Builder progressBuilder;

    public TransferNotifier(Context context) {
        this.context = context;
        this.indeterminate = false;
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(TAG, notificationId);
    }

    @SuppressWarnings("deprecation")
    public void showFinished(String fileName) {
        Intent intent = new Intent();
        // Wraps an empty Intent. With a fixed request code, FLAG_UPDATE_CURRENT reuses the same
        // pending entry and replaces its extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 432423234, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.file_upload_finished));
        builder.setContentText(fileName);
        builder.setTicker(context.getString(R.string.file_upload_success, fileName));
        builder.setSmallIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG, notificationId, builder.build());
    }

    @SuppressWarnings("deprecation")
    public void showProgress(String fileName, long progress, long totalSize) {

        // A zero total gives no percentage, so the update is skipped and any earlier notice stays
        // as it is.
        if (totalSize == 0) {
            return;
        }

        if (progressBuilder == null) {

            progressBuilder = new Notification.Builder(context);
            progressBuilder.setContentTitle(context.getString(R.string.file_upload_started))
                .setSmallIcon(android.R.drawable.stat_sys_upload).setAutoCancel(false);
        }

        progressBuilder.setContentText(fileName);

        if (indeterminate) {

            progressBuilder.setProgress(100, 100, true);
        } else {

            // Gives the percentage of bytes sent, e.g. 250 of 1000 gives 25. The float cast keeps
            // integer division from truncating the ratio to 0.
            progressBuilder.setProgress(100, (int) (((float) progress / totalSize) * 100F), false);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG, notificationId, progressBuilder.build());
    }

    public void setIndeterminate(boolean indeterminate) {

        this.indeterminate = indeterminate;
    }

    @SuppressWarnings("deprecation")
    public void showFailed(String fileName) {

        // Unlike showFinished, this sets no content intent.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.file_upload_failed));
        builder.setContentText(fileName);
        builder.setTicker(context.getString(R.string.file_upload_failed, fileName));
        builder.setSmallIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG, notificationId, builder.build());
    }
}
