/*
 * Downloads files from a local HTTP server into a download directory, with progress, completion
 * and failure notifications. onStartCommand checks the URL in the start intent and queues a
 * DownloadTask on a two-thread pool; the task calls downloadFile, which claims the URL, sends the
 * token cookies, picks a file name, streams the body through copyWithProgress and releases
 * everything in its finally block. Cancellation passes through cancelFlags: the task seeds true,
 * the receiver registered in onCreate writes false, and the copy loop polls the flag. Callers
 * start a download through startDownloadService, which packs the extras that startDownload reads.
 */
package com.garrobex.blend.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import com.garrobex.blend.BuildConfigHelper;
import com.garrobex.blend.BuildType;
import com.garrobex.blend.Logger;
import com.garrobex.blend.R;
import com.garrobex.blend.Utils;
import com.garrobex.blend.filemanager.DownloadFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadContentService extends Service {
    /**
     * Also used as the notification tag, so the pair (logTag, requestId) names one download's
     * notification, whether it shows progress, success or failure.
     */
    static final String logTag = DownloadContentService.class.getSimpleName();
    /**
     * Needs numeric sid, mid and aid in that order; for example "sid=3&mid=10&aid=2" matches,
     * while "sid=x&mid=10&aid=2" does not.
     */
    private final Pattern attachmentUrlPattern =
            Pattern.compile("sid=([0-9]+)&mid=([0-9]+)&aid=([0-9]+)");

    private ExecutorService executor;

    /**
     * Maps request id to a Boolean, where true means continue and false means cancelled. It is
     * written by tasks and the receiver and read by worker threads, so it must be concurrent;
     * downloadFile removes the entry when it ends.
     */
    ConcurrentMap cancelFlags = new ConcurrentHashMap(2);

    /**
     * URLs being downloaded now; the synchronized set makes add a single atomic claim across both
     * worker threads.
     */
    private Set activeUrls;
    private BroadcastReceiver cancelReceiver;

    public DownloadContentService() {
        // At most two downloads run at once; later tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(2);
        activeUrls = Collections.synchronizedSet(new HashSet());
        cancelReceiver = new DownloadCancelReceiver(this);
    }

    /**
     * Returns -1 for null or unparsable text, for example "1024" gives 1024 while "abc", or a
     * number above Integer.MAX_VALUE, gives -1. Used on Content-Length, where -1 means the size is
     * unknown.
     */
    private int parseId(String s) {
        int result = -1;
        if (s != null) {
            try {
                result = Integer.valueOf(s);
            } catch (Exception e) {//Do nothing
            }
        }
        return result;
    }

    /**
     * The requestId is also the request code, so each download gets its own PendingIntent.
     */
    private PendingIntent createCancelIntent(int requestId) {
        // The action and extra key must match what DownloadCancelReceiver checks and what onCreate
        // registers for.
        Intent intent = new Intent("com.garrobex.blendbroadcastinfo.ACTION_CANCEL_ATTACHMENT_DOWNLOAD");
        intent.putExtra("com.garrobex.blend.intent.extra.EXTRA_ATTACHMENT_REQUEST_ID", requestId);
        return PendingIntent.getBroadcast(this, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent createViewIntent(File target) {
        Intent intent = new Intent();

        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri downloadedFile = Uri.fromFile(target);
        String mimeType = getMimeType(downloadedFile);

        intent.setDataAndType(downloadedFile, mimeType);
        return intent;
    }

    private String getMimeType(Uri uri) {
        String type;
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        type = mimeMap.getMimeTypeFromExtension(fileExtension);
        return type != null ? type : "*/*";
    }

    private void showFailureNotification(int requestId, String displayName) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.notification_download_content_failed))
                .setContentText(displayName)
                .setSmallIcon(R.drawable.ic_launcher);
        // Same tag and id as the progress notification, so it takes that notification's place.
        manager.notify(logTag, requestId, builder.build());
    }

    /**
     * The startId from onStartCommand serves as requestId, giving each download its own
     * notification and cancel flag. A missing URL, any other prefix, or an attachment URL without
     * the sid/mid/aid triple returns without starting a task.
     */
    private void startDownload(Intent intent, int flags, int requestId) {
        String url = intent.getExtras().getString("com.garrobex.blend.intent.extra.EXTRA_DOWNLOAD_URL");
        if (url != null) {
            boolean isAttachmentUrl = url.startsWith("http://127.0.0.1:2708/blendcore/messages/broker/attachment" +
                    "?sid=");
            boolean isDeviceUrl = url.startsWith("http://127.0.0.1:2708/blendcore/device");

            boolean urlIsValid = isAttachmentUrl || isDeviceUrl;

            if (urlIsValid) {

                // Attachment URLs must also carry the numeric id triple, for example
                // "...attachment?sid=1&mid=2&aid=3".
                if (isAttachmentUrl) {
                    Matcher matcher = attachmentUrlPattern.matcher(url);
                    boolean isValidAttachment = matcher != null && matcher.find();
                    if (!isValidAttachment) {
                        return;
                    }
                }

                String personalToken = intent.getExtras().getString("com.garrobex.blend.intent.extra.DEVICE_PERSONAL_TOKEN");
                String enterpriseToken = intent.getExtras().getString("com.garrobex.blend.intent.extra.EXTRA_DEVICE_ENTERPRISE_TOKEN");
                String credential = intent.getExtras().getString("com.garrobex.blend.intent.extra.CREDENTIAL");

                // Tokens and credential may still be null here; downloadFile deals with missing
                // tokens.
                DownloadTask task = new DownloadTask(this, requestId, url, credential, personalToken, enterpriseToken);
                executor.execute(task);
            }
        }
    }

    private void showDownloadComplete(File target, int requestId, boolean addToDownloads) {
        Intent viewIntent = createViewIntent(target);

        // make download visible in download app
        if (addToDownloads) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(
                    DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                String mimeType = getMimeType(Uri.fromFile(target));
                // The last argument is false because the service posts its own completion
                // notification below.
                downloadManager.addCompletedDownload(
                        target.getName(),
                        "Blend",
                        true,
                        mimeType,
                        target.getAbsolutePath(),
                        target.length(),
                        false);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 514395709,
                viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendingIntent);
        // Tapping the notification opens the file through the view intent and dismisses the
        // notification.
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.notification_download_content_success));
        builder.setContentText(target.getName());
        builder.setTicker(getString(R.string.notification_download_content_ticker, target
                .getName()));

        builder.setSmallIcon(R.drawable.ic_launcher);

        // Replaces the progress notification under the same tag and id.
        manager.notify(logTag, requestId, builder.build());
    }

    /**
     * Packs the extras under the keys startDownload reads; startService then delivers the intent
     * to onStartCommand.
     */
    public final static void startDownloadService(String url, String personalToken,
                                                  String enterpriseToken, String credential, Context context) {
        Bundle extras = new Bundle();

        extras.putString("com.garrobex.blend.intent.extra.DEVICE_PERSONAL_TOKEN", personalToken);
        extras.putString("com.garrobex.blend.intent.extra.EXTRA_DEVICE_ENTERPRISE_TOKEN", enterpriseToken);
        extras.putString("com.garrobex.blend.intent.extra.EXTRA_DOWNLOAD_URL", url);
        extras.putString("com.garrobex.blend.intent.extra.CREDENTIAL", credential);

        Intent i = new Intent(context, DownloadContentService.class);
        i.putExtras(extras);

        context.startService(i);
    }

    /**
     * Copies the stream in 32 KB chunks and returns true if the user cancelled. More than 250 ms
     * after the last check it reads the cancel flag and, when the size is known, updates the
     * progress bar; a download that ends within 250 ms never checks or updates.
     */
    private boolean copyWithProgress(InputStream input, OutputStream output, String
            targetName, String downloadedName, int requestId, int maxFileSize) throws IOException {

        byte[] buffer = new byte[32768];
        int bytesRead;

        long lastUpdateTimestamp;
        int progressCounter = 0;
        boolean cancelled = false;

        PendingIntent cancelIntent = createCancelIntent(requestId);

        NotificationManager manager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setDeleteIntent(cancelIntent);

        builder.setContentTitle(getString(R.string.notification_download_content_title))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(downloadedName);

        // A missing Content-Length gives -1 from parseId, so an indeterminate bar is posted once
        // and never updated.
        boolean unknownFileSize = maxFileSize < 0;
        if (unknownFileSize) {
            builder.setProgress(0, 0, true);
            manager.notify(logTag, requestId, builder.build());
        }

        lastUpdateTimestamp = System.currentTimeMillis();
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            progressCounter += bytesRead;

            long currentTimeStamp = System.currentTimeMillis();

            if (currentTimeStamp - lastUpdateTimestamp > 250) {
                // Unboxing needs an entry for requestId, which DownloadTask seeds before
                // downloadFile runs; a false from the receiver makes this true.
                cancelled = !(Boolean) cancelFlags.get(requestId);
                if (cancelled) {
                    Logger.warn(logTag, "Attachment download cancelled by user: " + targetName);
                    // Removes the progress notification; the caller deletes the partly written
                    // file.
                    manager.cancel(logTag, requestId);
                    break;
                }

                lastUpdateTimestamp = currentTimeStamp;
                if (!unknownFileSize) {
                    // For example maxFileSize 1000000 with progressCounter 250000 shows a bar at a
                    // quarter.
                    builder.setProgress(maxFileSize, progressCounter, false);
                    manager.notify(logTag, requestId, builder.build());
                }
            }
        }

        return cancelled;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The appended separator
     * stops "/data/dl" from accepting "/data/dl2/x"; for base "/data/dl", the name "../x" resolves
     * to "/data/x" and fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Takes the second "; "-separated part as the filename parameter and drops as many leading
     * characters as "filename=" has. If a quote remains, it keeps the text from after the first
     * quote up to the last character, for example "attachment; filename=\"a b.txt\"" gives "a
     * b.txt". Returns null if there are fewer than two parts.
     */
    private String parseFileName(String headerValue) {
        String fileName = null;
        String[] queryString = headerValue.split("; ");

        if (queryString != null && queryString.length >= 2) {
            fileName = queryString[1].substring("filename=".length());

            if (fileName.indexOf("\"") != -1) {
                fileName = fileName.substring(fileName.indexOf("\"") + 1, fileName.length() - 1);
            }
        }
        return fileName;
    }

    public void downloadFile(Context context, String downloadUrl, String credential,
                             String personalToken, String enterpriseToken, int requestId) {

        // At least one token is needed; this return comes before the URL is claimed, so the
        // finally block does not run.
        if (personalToken == null && enterpriseToken == null) {
            return;
        }

        // Checked and claimed in one step, so two threads cannot both take the same URL.
        if (!activeUrls.add(downloadUrl)) {
            Logger.debug(logTag, "Url is already being downloaded, ignore: " + downloadUrl);
            return;
        }

        // A missing token becomes empty so the cookie text never contains "null".
        if (personalToken == null) {
            personalToken = "";
        }

        if (enterpriseToken == null) {
            enterpriseToken = "";
        }

        HttpURLConnection urlConnection = null;
        InputStream input = null;
        FileOutputStream output = null;
        // The file being written, until its copy ends; a failure in between deletes it.
        File partFile = null;

        String downloadedFile = "";

        // Files under the enterprise device path are not registered with DownloadManager, and the
        // download directory is chosen with this same flag.
        boolean addToDownloads = !downloadUrl.startsWith("http://127" +
                ".0.0.1:2708/blendcore/device/enterprise/");

        try {
            URL url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            String tokenHeader = "";
            // For enterprise "E1" and personal "P1" the header is "Authi_E=E1; Authi_P=P1"; with
            // only a personal token it is "Authi_P=P1".
            if (enterpriseToken != null && enterpriseToken.length() > 0) {
                tokenHeader = String.format("%s=%s; %s=%s",
                        "Authi_E",
                        enterpriseToken,
                        "Authi_P",
                        personalToken);
            } else {
                tokenHeader = String.format("%s=%s",
                        "Authi_P",
                        personalToken);
            }

            urlConnection.setRequestProperty("PP2PAuth",
                    credential);
            urlConnection.setRequestProperty("Cookie", tokenHeader);
            // Identity encoding keeps the body bytes equal to Content-Length, which drives the
            // progress bar.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setDefaultUseCaches(false);

            int responseCode = urlConnection.getResponseCode();
            // A non-200 reply returns before any file or notification exists; the finally block
            // still releases the URL and flag.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.error(logTag, "Received invalid response during download: " + responseCode
                        + " " + urlConnection.getResponseMessage());
                return;
            }

            String contentDisposition = urlConnection.getHeaderField("content-disposition");

            if (contentDisposition != null) {
                downloadedFile = parseFileName(contentDisposition);
                // Percent escapes are decoded, for example "my%20file.pdf" becomes "my file.pdf".
                downloadedFile = URLDecoder.decode(downloadedFile, "UTF-8");
            } else {

                // Uses the last path segment, for example ".../device/files/report.pdf" gives
                // "report.pdf".
                String filePath = urlConnection.getURL().getPath();
                String[] pathSegments = filePath.split("/");
                downloadedFile = pathSegments[pathSegments.length - 1];
            }

            if (downloadedFile == null) {
                Logger.error(logTag, "Failed to find file name in response.");
                return;
            }

            File targetDirectory = DownloadFileUtils.getDownloadDirectory(
                    this,
                    addToDownloads
            );

            if (targetDirectory == null) {
                showFailureNotification(requestId, downloadedFile);
                return;
            }

            File target = new File(targetDirectory, downloadedFile);

            // Rejects names that escape the directory, such as "../x", before anything is written.
            if (!isInsideDirectory(targetDirectory, target)) {
                Logger.error(logTag, "File name in response does not resolve inside the download directory.");
                showFailureNotification(requestId, downloadedFile);
                return;
            }

            // A file with that name already present is opened instead of downloaded again.
            // NEW_TASK is needed to start an activity from a service context.
            if (target.exists()) {
                Intent viewIntent = createViewIntent(target);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(viewIntent);
                return;
            }

            String filename = DownloadFileUtils.findUniqueFileName(downloadedFile,
                    targetDirectory);
            long startTime = System.nanoTime();
            target = new File(targetDirectory, filename);

            // The name returned by findUniqueFileName is checked again, since it is the one
            // actually written.
            if (!isInsideDirectory(targetDirectory, target)) {
                Logger.error(logTag, "File name in response does not resolve inside the download directory.");
                showFailureNotification(requestId, downloadedFile);
                return;
            }

            Logger.info(logTag, "Downloading file to: " + target);

            input = urlConnection.getInputStream();
            output = new FileOutputStream(target);
            // Set only once the output stream is open, so the catch block deletes only a file this
            // call created.
            partFile = target;

            // For example "Content-Length: 2048" gives 2048, while a missing header gives -1.
            int maxFileSize = parseId(urlConnection.getHeaderField("Content-Length"));
            boolean cancelled = copyWithProgress(input, output, filename, downloadedFile,
                    requestId, maxFileSize);
            // Cleared once the copy returns, so a later failure, such as while showing completion,
            // does not delete the finished file.
            partFile = null;

            if (cancelled) {
                // The progress notification is already gone because the copy loop cancelled it.
                target.delete();
            } else {
                showDownloadComplete(target, requestId, addToDownloads);
            }

                if (BuildConfigHelper.buildType == BuildType.DEBUG) {
                    // Seconds elapsed; for example 2097152 bytes in 2.0 s logs 1024 kbytes. With
                    // an unknown size maxFileSize is -1, so the rate comes out negative.
                    double span = (System.nanoTime() - startTime) / 1000000000.0;
                    double rate = maxFileSize / span;
                    Logger.debug(logTag, "Download time: " + span + " Rate: " + Math.round(rate / 1024) + " kbytes");
                }

        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "Failed to download file!", e);
            // The stream is closed before the partial file is deleted.
            if (partFile != null) {
                Utils.closeQuietly(output);
                partFile.delete();
            }
            if (downloadedFile != null) {
                showFailureNotification(requestId, downloadedFile);
            }
        } finally {
            // Runs on every path after the URL is claimed, including early returns, so the URL can
            // be downloaded again and its cancel flag is dropped.
            Utils.closeQuietly(input);
            Utils.closeQuietly(output);
            cancelFlags.remove(requestId);
            activeUrls.remove(downloadUrl);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so the receiver is in place for every
        // download's cancel broadcast.
        registerReceiver(cancelReceiver,
                new IntentFilter("com.garrobex.blendbroadcastinfo.ACTION_CANCEL_ATTACHMENT_DOWNLOAD"));
    }

    @Override
    public void onDestroy() {
        // shutdown lets running and queued tasks finish but accepts no new ones.
        executor.shutdown();
        unregisterReceiver(cancelReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownload(intent, flags, startId);
        // The service is not restarted with the lost intents if its process is killed.
        return START_NOT_STICKY;
    }
}
