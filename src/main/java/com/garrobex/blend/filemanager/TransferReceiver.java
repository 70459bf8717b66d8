/*
 * Tracks the app's file transfers and turns transfer events into notifications and status reports.
 * The static send methods pack a key, an id and other values into a Bundle and broadcast it
 * through LocalBroadcastManager. onReceive matches the action string and calls one handler. The
 * handler updates the shared transfers map, computes byte totals with TransferTotals, and passes
 * the results to a DownloadNotifier, a TransferNotifier and a ProgressReporter. A transfer must
 * first be registered with its TransferProgress, because the progress, success and failure
 * handlers only act on keys already in the map; a successful transfer moves from the map into
 * completedTransfers.
 */
package com.garrobex.blend.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TransferReceiver extends BroadcastReceiver {
    /**
     * Receives both the summary reports and the per-transfer reports; each handler that changes a
     * transfer's state reports through it.
     */
    private ProgressReporter statusTracker;
    /**
     * Shows the combined download progress notification, and download completion or failure.
     */
    private DownloadNotifier notifier;
    /**
     * Shows per-file progress, finished and failed notices on the non-download paths, and is
     * cancelled when such a transfer is dismissed or cancelled.
     */
    private TransferNotifier progressNotifier;

    /**
     * Elapsed-realtime milliseconds of the last throttled notification update; starts at 0. Upload
     * and download progress share it, so an update of either kind delays the next update of both.
     */
    private long lastUpdateTime;
    /**
     * Active transfers keyed by the KEY string, with TransferProgress values. Only
     * handleRegisterTransfer adds entries; they leave on success, failure, cancel, dismiss or
     * clearAll.
     */
    private Map transfers;
    /**
     * Transfers that finished successfully, in completion order; getCompletedSummary reads it and
     * clearAll leaves it as it is.
     */
    private List completedTransfers;

    /**
     * Asks the receiver to resend the current in-progress summary; the Bundle is empty because
     * reportStatus needs no input.
     */
    public static final void sendReportTransferStatus(Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.REPORT_TRANSFER_STATUS");
        Bundle item = new Bundle();
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sums every tracked transfer and reports the totals with the "inprogress" label; runs after a
     * registration and on a REPORT_TRANSFER_STATUS request.
     */
    private void reportStatus() {
        TransferTotals totals = TransferTotals.computeTotals(this.transfers);
        this.statusTracker.reportSummary(totals.bytesDone, totals.totalBytes, this.transfers.values(), "inprogress");
    }

    /**
     * Attaches a caller-supplied string to a tracked transfer; an unknown key is silently ignored.
     */
    void setTransferInfo(String key, String info) {
        TransferProgress item = (TransferProgress)this.transfers.get(key);
        if(item != null) {
            item.clientData = info;
        }
    }

    /**
     * The file name goes under FILENAME and the destination under DEST.
     */
    public static final void sendUploadSuccess(String key, int id, String fileName, String destination, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.UPLOAD_SUCCESS");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putString("com.garrobex.filemanager.constant.Transfer.DEST", destination);
        item.putString("com.garrobex.filemanager.constant.Transfer.FILENAME", fileName);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Marks an upload finished and moves it from the map to completedTransfers. A key that is not
     * tracked does nothing, and no notification is shown for it.
     */
    private void handleUploadSuccess(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        TransferProgress complete = (TransferProgress)this.transfers.get(key);
        if(complete != null) {
            complete.bytesTransferred = complete.fileSize;
            complete.status = "completed";
            // The summary is reported before removal, so the finished item still counts at full
            // size: with entries at 100 of 100 and 50 of 200, the report carries 150 of 300.
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            this.statusTracker.reportSummary(totals.bytesDone, totals.totalBytes, this.transfers.values(), "inprogress");
            this.completedTransfers.add(complete);
            this.transfers.remove(key);
            this.progressNotifier.showFinished(complete.fileName);
        }
    }

    /**
     * Stores the parcelled TransferProgress under KEY. A second registration with the same key
     * replaces the first entry. The new totals are then reported at once.
     */
    private void handleRegisterTransfer(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        TransferProgress progress = item.getParcelable("com.garrobex.filemanager.constant.Transfer.PROGRESS_OBJECT");
        this.transfers.put(key, progress);
        this.reportStatus();
    }

    /**
     * Refreshes the upload notification; it is reached from handleDownloadProgress after the
     * tracked item has been updated from the bundle, and only for entries whose type is not
     * "download".
     */
    private void updateUploadProgress(Bundle item) {
        boolean isIndeterminate = item.getBoolean("com.garrobex.filemanager.constant.Transfer.INDETERMINATE");
        if(this.transfers.size() != 0) {
            // Totals are taken before the indeterminate branch sets bytesTransferred, so the
            // summary sent there does not yet include that change.
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
            TransferProgress data = (TransferProgress)this.transfers.get(key);
            this.progressNotifier.setIndeterminate(isIndeterminate);
            if(isIndeterminate) {
                // An indeterminate transfer is drawn as a full 100 of 100 bar, and its bytes are
                // then set to its file size.
                this.progressNotifier.showProgress(data.fileName, 100L, 100L);
                data.bytesTransferred = data.fileSize;
                this.statusTracker.reportSummary(totals.bytesDone, totals.totalBytes, this.transfers.values(), "inprogress");
            } else {
                // Throttle notification updates to one every 1.5 seconds
                long now = SystemClock.elapsedRealtime();
                // Example: last update at 10000 ms and now at 11000 ms gives 1000, which is not
                // over 1500, so nothing is shown; at 11600 the check passes and lastUpdateTime
                // becomes 11600.
                if(now - this.lastUpdateTime > 1500L) {
                    this.lastUpdateTime = now;
                    this.progressNotifier.showProgress(data.fileName, data.bytesTransferred, data.fileSize);
                    this.statusTracker.reportSummary(totals.bytesDone, totals.totalBytes, this.transfers.values(), "inprogress");
                }
            }
        }
    }

    public static final void sendUploadFailed(String key, int id, String fileName, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.UPLOAD_FAILED");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putString("com.garrobex.filemanager.constant.Transfer.FILENAME", fileName);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The entry is removed before the totals are computed, so the totals cover only the remaining
     * transfers, while the failed item itself goes to reportInProgress with status "cancelled".
     */
    private void handleUploadFailed(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        TransferProgress data = (TransferProgress)this.transfers.get(key);
        if(data != null) {
            data.status = "cancelled";
            this.transfers.remove(key);
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            this.progressNotifier.showFailed(data.fileName);
            this.statusTracker.reportInProgress(data, totals.bytesDone, totals.totalBytes);
        }
    }

    /**
     * Drops the entry without any report and clears the upload notification; an unknown key still
     * clears the notification.
     */
    private void handleUploadDismiss(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        this.transfers.remove(key);
        this.progressNotifier.cancelNotification();
    }

    /**
     * fileSize goes under FILESIZE and bytesTransferred under BYTES; source goes under SRC and
     * destination under DEST.
     */
    public static final void sendUploadProgress(String key, int id, long fileSize, long bytesTransferred, String source, String destination, boolean indeterminate, Context context, boolean forceRefresh) {
        // Unlike sendDownloadProgress, no TYPE is put here; handleDownloadProgress routes by the
        // type stored on the tracked entry.
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.UPLOAD_PROGRESS");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putLong("com.garrobex.filemanager.constant.Transfer.BYTES", bytesTransferred);
        item.putLong("com.garrobex.filemanager.constant.Transfer.FILESIZE", fileSize);
        item.putString("com.garrobex.filemanager.constant.Transfer.DEST", destination);
        item.putString("com.garrobex.filemanager.constant.Transfer.SRC", source);
        item.putString("com.garrobex.filemanager.constant.Transfer.STATUS", "inprogress");
        item.putBoolean("com.garrobex.filemanager.constant.Transfer.INDETERMINATE", indeterminate);
        item.putBoolean("com.garrobex.filemanager.constant.Transfer.FORCE_REFRESH", forceRefresh);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This must be sent before any other event for the same key, since the handlers look the key
     * up in the map and most do nothing when it is absent.
     */
    public static final void sendRegisterTransfer(String key, TransferProgress progress, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.REGISTER_TRANSFER");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putParcelable("com.garrobex.filemanager.constant.Transfer.PROGRESS_OBJECT", progress);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles both DOWNLOAD_PROGRESS and UPLOAD_PROGRESS; an untracked key is ignored.
     */
    private void handleDownloadProgress(Bundle data) {
        String key = data.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        boolean forceImmediateUpdate = data.getBoolean("com.garrobex.filemanager.constant.Transfer.FORCE_REFRESH");
        TransferProgress item = (TransferProgress)this.transfers.get(key);
        if(item != null) {
            // The item is updated from the bundle before its status and type are read below.
            item.readFromBundle(data);
            // A pending transfer becomes in progress on its first progress event; other statuses
            // are left as they are.
            if(item.status.equals("pending")) {
                item.status = "inprogress";
            }

            if(item.type.equals("download")) {
                // The download path does its own throttling unless FORCE_REFRESH was set in the
                // bundle.
                this.refreshDownloadNotification(forceImmediateUpdate);
            } else {
                this.updateUploadProgress(data);
            }
        }

    }

    /**
     * fileSize goes under FILESIZE and bytesTransferred under BYTES; source goes under SRC and
     * destination under DEST.
     */
    public static final void sendDownloadProgress(String key, int id, long fileSize, long bytesTransferred, String source, String destination, Context context, boolean forceRefresh) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_PROGRESS");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.TYPE", "download");
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putLong("com.garrobex.filemanager.constant.Transfer.BYTES", bytesTransferred);
        item.putLong("com.garrobex.filemanager.constant.Transfer.FILESIZE", fileSize);
        item.putString("com.garrobex.filemanager.constant.Transfer.DEST", destination);
        item.putString("com.garrobex.filemanager.constant.Transfer.SRC", source);
        item.putBoolean("com.garrobex.filemanager.constant.Transfer.FORCE_REFRESH", forceRefresh);
        item.putString("com.garrobex.filemanager.constant.Transfer.STATUS", "inprogress");
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The receiver handles this action with clearAll, which cancels every tracked transfer and
     * both notifications.
     */
    public static final void sendDismissAllProgress(Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.DISMISS_ALL_PROGRESS");
        Bundle item = new Bundle();
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Private: instances come only from obtain. The context is handed to both notifiers.
     */
    private TransferReceiver(Context context) {
        this.notifier = new DownloadNotifier(context);
        this.statusTracker = new ProgressReporter();
        this.progressNotifier = new TransferNotifier(context);
        this.transfers = new HashMap();
        this.completedTransfers = new ArrayList();
    }

    /**
     * Creates the single instance on first use; synchronized so two first calls cannot create two.
     * Later calls ignore their context argument.
     */
    static synchronized TransferReceiver obtain(Context context) {
        if(instance == null) {
            instance = new TransferReceiver(context);
        }
        return instance;
    }

    /**
     * Returns null until obtain has run once.
     */
    public static synchronized TransferReceiver getInstance() {
        return instance;
    }

    /**
     * Does nothing when no transfers are tracked, so an empty map leaves the current notification
     * unchanged.
     */
    private void refreshDownloadNotification(boolean forceImmediateUpdate) {
        if(this.transfers.size() != 0) {

            // Names of at most two downloads in progress, shown in the notification
            List names = new ArrayList(2);
            int count = 0;
            // The name filter checks only the status, not the type, so an in-progress upload can
            // also be named.
            for(TransferProgress progress : (Collection<TransferProgress>) this.transfers.values()) {
                if(count<2 && "inprogress".equals(progress.status)) {
                    names.add(progress.fileName);
                    ++count;
                }
            }

            long now = SystemClock.elapsedRealtime();
            // forceImmediateUpdate skips the 1.5 s wait. The totals cover every tracked entry,
            // uploads included.
            if(now - this.lastUpdateTime > 1500L || forceImmediateUpdate) {
                this.lastUpdateTime = now;
                TransferTotals transferTotals = TransferTotals.computeTotals(this.transfers);
                this.notifier.showDownloadProgress(names, transferTotals.bytesDone, transferTotals.totalBytes);
                this.statusTracker.reportSummary(transferTotals.bytesDone, transferTotals.totalBytes, this.transfers.values(), "inprogress");
            }
        }
    }

    /**
     * Summarises completedTransfers using fixed totals of 0 and 1 rather than computed ones, under
     * the "inprogress" label.
     */
    public String getCompletedSummary() {
        return this.statusTracker.buildSummary(0L, 1L, this.completedTransfers, "inprogress");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle item = intent.getExtras();
        if("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_SUCCESS".equals(action)) {
            this.handleDownloadSuccess(item);
        } else if("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_PROGRESS".equals(action)) {
            this.handleDownloadProgress(item);
        } else if("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_FAILED".equals(action)) {
            this.handleDownloadFailed(item);
        } else if("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_DISMISS".equals(action)) {
            this.handleDownloadDismiss(item);
        } else if("com.garrobex.filemanager.constant.Transfer.TRANSFER_CANCELED".equals(action)) {
            this.handleTransferCanceled(item);
        } else if("com.garrobex.filemanager.constant.Transfer.UPLOAD_SUCCESS".equals(action)) {
            this.handleUploadSuccess(item);
        } else if("com.garrobex.filemanager.constant.Transfer.UPLOAD_PROGRESS".equals(action)) {
            // Upload progress shares the download progress handler, which branches on the entry's
            // type.
            this.handleDownloadProgress(item);
        } else if("com.garrobex.filemanager.constant.Transfer.UPLOAD_FAILED".equals(action)) {
            this.handleUploadFailed(item);
        } else if("com.garrobex.filemanager.constant.Transfer.UPLOAD_DISMISS".equals(action)) {
            this.handleUploadDismiss(item);
        } else if("com.garrobex.filemanager.constant.Transfer.REGISTER_TRANSFER".equals(action)) {
            this.handleRegisterTransfer(item);
        } else if("com.garrobex.filemanager.constant.Transfer.DISMISS_ALL_PROGRESS".equals(action)) {
            this.clearAll();
        } else if("com.garrobex.filemanager.constant.Transfer.REPORT_TRANSFER_STATUS".equals(action)) {
            this.reportStatus();
        }
    }

    /**
     * Cancels the download notification when the map is empty, or when no entry is a download
     * marked "inprogress"; tracked uploads alone do not keep it showing.
     */
    private void updateDownloadState() {
        if(this.transfers.size() == 0) {
            this.notifier.cancelNotification();
        } else {
            boolean allComplete = true;
            for(TransferProgress progress : (Collection<TransferProgress>) this.transfers.values()) {
                if("download".equals(progress.type) && "inprogress".equals(progress.status)) {
                    allComplete = false;
                }
            }
            if(allComplete)
                this.notifier.cancelNotification();
        }
    }

    /**
     * Handles cancellation of either kind. The entry is removed before the totals are computed, so
     * the totals exclude it.
     */
    private void handleTransferCanceled(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        TransferProgress data = (TransferProgress)this.transfers.get(key);
        if(data != null) {
            this.transfers.remove(key);
            data.status = "cancelled";
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            this.statusTracker.reportInProgress(data, totals.bytesDone, totals.totalBytes);
            // A cancelled download clears the shared download notification only when no other
            // download is still in progress; an upload clears its own notification directly.
            if(data.type.equals("download")) {
                this.updateDownloadState();
            } else {
                this.progressNotifier.cancelNotification();
            }
        }
    }

    public static final void sendDownloadDismiss(String key, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_DISMISS");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Removes the entry, then forces a refresh so the notification shows what remains, then
     * cancels it if no download is still running. With an empty map the refresh does nothing and
     * updateDownloadState cancels.
     */
    private void handleDownloadDismiss(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        this.transfers.remove(key);
        this.refreshDownloadNotification(true);
        this.updateDownloadState();
    }

    /**
     * The destination goes under DEST and the file name under FILENAME.
     */
    public static final void sendDownloadSuccess(String key, int id, String fileName, String destination, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_SUCCESS");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putString("com.garrobex.filemanager.constant.Transfer.DEST", destination);
        item.putString("com.garrobex.filemanager.constant.Transfer.FILENAME", fileName);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Hands the WebCaller to the ProgressReporter that every handler reports through.
     */
    public void addListener(WebCaller listener) {
        this.statusTracker.setWebCaller(listener);
    }

    /**
     * Cancels both notifications and reports each tracked transfer as "cancelled" with zero
     * totals. completedTransfers is kept.
     */
    public void clearAll() {
        this.progressNotifier.cancelNotification();
        this.notifier.cancelNotification();
        for(TransferProgress progress : (Collection<TransferProgress>) this.transfers.values()) {
            progress.status = "cancelled";
            this.statusTracker.reportInProgress(progress, 0L, 0L);
        }
        // The map is cleared only after the loop, so the values view is not changed while it is
        // being iterated.
        this.transfers.clear();
    }

    /**
     * The entry is removed before the totals are computed. The failure notice then uses the
     * entry's own transferId, not the ID in the bundle.
     */
    private void handleDownloadFailed(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        TransferProgress progress = (TransferProgress)this.transfers.get(key);
        if(progress != null) {
            progress.status = "cancelled";
            this.transfers.remove(key);
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            this.statusTracker.reportInProgress(progress, totals.bytesDone, totals.totalBytes);
            this.notifier.showDownloadFailed(progress.fileName, progress.transferId);
        }
    }

    public static final void sendDownloadFailed(String key, int id, String fileName, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_FAILED");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        item.putInt("com.garrobex.filemanager.constant.Transfer.ID", id);
        item.putString("com.garrobex.filemanager.constant.Transfer.FILENAME", fileName);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent for uploads and downloads alike; the handler picks the notification to update from the
     * tracked entry's type.
     */
    public static final void sendTransferCanceled(String key, Context context) {
        Intent intent = new Intent("com.garrobex.filemanager.constant.Transfer.TRANSFER_CANCELED");
        Bundle item = new Bundle();
        item.putString("com.garrobex.filemanager.constant.Transfer.KEY", key);
        intent.putExtras(item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows the completion notice first, then records the download as completed.
     */
    private void handleDownloadSuccess(Bundle item) {
        String key = item.getString("com.garrobex.filemanager.constant.Transfer.KEY");
        int id = item.getInt("com.garrobex.filemanager.constant.Transfer.ID");
        String destination = item.getString("com.garrobex.filemanager.constant.Transfer.DEST");
        TransferProgress download = (TransferProgress)this.transfers.get(key);
        // An unregistered key still gets a completion notice, with openOnCompletion false because
        // there is no entry to read it from.
        if(download == null) {
            this.notifier.showDownloadComplete(destination, id, false);
        } else {
            this.notifier.showDownloadComplete(destination, id, download.openOnCompletion);
            download.bytesTransferred = download.fileSize;
            download.status = "completed";
            // The report goes out before removal, so the finished download counts at its full size
            // in these totals.
            TransferTotals totals = TransferTotals.computeTotals(this.transfers);
            this.statusTracker.reportSummary(totals.bytesDone, totals.totalBytes, this.transfers.values(), "inprogress");
            this.completedTransfers.add(download);
            this.transfers.remove(key);
        }
    }

    /**
     * The single instance; obtain sets it and getInstance reads it.
     */
    private static TransferReceiver instance;
}
