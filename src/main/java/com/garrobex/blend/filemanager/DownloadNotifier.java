/*
 * Posts Android notifications for downloads. There is one shared progress notification that is
 * updated in place and a failure notice for each transfer. On completion the file is either opened
 * straight away or announced with a tappable notice. The progress builder is made on the first
 * progress call and kept, so later calls only change its text and percentage, and
 * cancelNotification removes that progress entry. Completion also registers the file with the
 * system DownloadManager when that service is available.
 */
package com.garrobex.blend.filemanager;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.blend.R;

import java.io.File;
import java.util.List;

/**
 * Every notification uses logTag as its tag. Progress uses the fixed id 777, while failure and
 * completion use transferId as the id. Each transfer therefore gets its own entry, and a
 * transferId of 777 would replace the progress notification.
 */
class DownloadNotifier {
    private static final String logTag = DownloadNotifier.class.getSimpleName();

    /**
     * Created lazily by showDownloadProgress and then reused, so the icon and title are set once
     * and each later update only changes the text and the percentage.
     */
    private Notification.Builder progressBuilder;
    private int notificationId = 777;
    private Context context;

    public DownloadNotifier(Context context) {
        this.context = context;
    }

    public void cancelNotification() {
        NotificationManager ns = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes only the progress notification; failure and completion entries, keyed by
        // transferId, stay.
        ns.cancel(logTag, notificationId);
    }

    public void showDownloadFailed(String title, int transferId) {
        NotificationManager ns = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(
                context);
        builder.setContentTitle(context.getString(R.string.notification_download_content_failed))
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_launcher);

        Notification n = builder.build();
        ns.notify(logTag, transferId, n);
    }

    public void showDownloadComplete(String path, int transferId, boolean autoView) {
        File downloadFile = new File(path);
        Intent view = new Intent();
        view.setAction(Intent.ACTION_VIEW);

        Uri data = Uri.fromFile(downloadFile);
        // The MIME type is derived from the file URI and used both for the view intent and for the
        // DownloadManager entry.
        String mimeType = DownloadFileUtils.getMimeType(data);
        view.setDataAndType(data, mimeType);

        DownloadManager mgr = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        // Marks the file as scannable by the media scanner and records its path and length; the
        // final false turns off DownloadManager's own notification.
        if ( mgr != null )
            mgr.addCompletedDownload( downloadFile.getName(), "Blend", true, mimeType, downloadFile.getAbsolutePath(), downloadFile.length(), false);

        if (autoView) {
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        } else {
            // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets this intent's
            // extras instead of a new one being made.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 514395709,
                    view,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(
                    context);
            // Auto-cancel removes the notice once it is tapped.
            builder.setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.notification_download_content_success))
                    .setContentText(downloadFile.getName())
                    .setTicker(context.getString(R.string.notification_download_content_ticker, downloadFile.getName()))
                    .setSmallIcon(R.drawable.ic_launcher);

            NotificationManager ns = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
            Notification n = builder.build();
            ns.notify(logTag, transferId, n);
        }
    }

    public void showDownloadProgress(List<String> titles, long totalBytes, long maxBytes) {
        // When maxBytes is zero nothing is posted, so the division below never has a zero divisor.
        if ( maxBytes != 0 ) {
            // Example: 512 of 2048 bytes gives 0.25 × 100 = 25. The cast truncates, so 99.9% shows
            // as 99.
            int progress = (int) (((float) totalBytes / maxBytes) * 100.0f);

            if (progressBuilder == null) {
                progressBuilder = new Notification.Builder(context);
                String title = context.getString(R.string.notification_download_multiple_files);
                progressBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setAutoCancel(false)
                        .setContentTitle(title);
            }
            // An empty list keeps the content text from the previous call.
            if (titles.size() > 0) {
                StringBuilder text = new StringBuilder();
                text.append(titles.get(0));
                if (titles.size() != 1) {
                    // Titles are folded left through the format string, so for a, b, c the text
                    // becomes fmt(fmt(a, b), c). Each pass rebuilds the whole text.
                    for (int i = 1; i < titles.size(); i++) {
                        String msgText = context.getString(R.string.notification_download_file_names, text.toString(), titles.get(i));
                        text.delete(0, text.length());
                        text.append(msgText);
                    }
                }
                progressBuilder.setContentText(text.toString());
            }

            progressBuilder.setContentInfo(progress + "%")
                    .setProgress(100, progress, false);

            NotificationManager ns = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // The same tag and id are used every time, so this replaces the earlier progress
            // notification.
            ns.notify(logTag, notificationId, progressBuilder.build());
        }
    }
}
