/*
 * Uploads one file, read through the content resolver from fileUri, to a server with an HTTP PUT,
 * and reports through TransferReceiver broadcasts and an UploadListener. run lowers the thread
 * priority and calls doUpload. doUpload skips INVALID transfers, URL-encodes the target name,
 * probes for a free remote name with GET requests, then opens a fixed-length PUT and streams the
 * file through performUpload and copyWithProgress. The transfer's state is re-read before and
 * after every chunk, so a stop or cancel ends the copy at the next chunk. Errors become
 * TransferExceptions that doUpload turns into a cancel or failure report, and uploadTaskReturned
 * ends every doUpload path.
 */
package com.garrobex.blend.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class UploadTask implements Runnable {
    private static final String TAG = FileTransferService.class.getSimpleName();
    private UploadListener listener;
    private TransferTask transfer;
    private String authToken;
    private Context context;
    private UploadProgress progress;
    private Uri fileUri;
    /**
     * Shared by all tasks and seeded from uptime; only resolveRemoteName uses it, for the random
     * name steps.
     */
    private static Random random = new Random(SystemClock.uptimeMillis());


    public UploadTask(String authToken, TransferTask transfer, Context context,
                      UploadListener listener, Uri fileUri) {
        this.authToken = authToken;
        this.context = context;
        // Each task gets its own progress counters, all starting at zero.
        this.progress = new UploadProgress(this);
        this.transfer = transfer;
        this.listener = listener;
        this.fileUri = fileUri;
    }

    /**
     * Returns the count read, or -1 at end of stream; a read IOException becomes a DISK_IO
     * TransferException.
     */
    private int readChunk(byte[] buffer, InputStream is) throws TransferException {
        try {
            return is.read(buffer);
        }
        catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Error while reading file data", e);
            throw new TransferException(TransferError.DISK_IO, e.getMessage());
        }
    }

    /**
     * Probes the server for a free file name; on a collision a growing random
     * number is inserted before the extension.
     */
    private String resolveRemoteName(String fileName, String cookies, String token) throws TransferException, IOException {
        String ret = fileName;
        // Splits at the last dot so the number goes before the extension: "a.txt" gives prefix
        // "a-" and suffix ".txt". A name without a dot gets an empty suffix, so "readme" becomes
        // "readme-1".
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) dotIndex = fileName.length();
        String prefix = fileName.substring(0, dotIndex) + "-";
        String suffix = fileName.substring(dotIndex);
        int factor = 1;
        int num = 1;
        // There are six rounds, with factor 1, 10, 100, 1000, 10000 and 100000, of four probes
        // each, so at most 24 names are tried before BAD_DATA is thrown.
        while (factor < 1000000) {
            for (int attempts = 0; attempts < 4; attempts++) {
                String url = "http://127.0.0.1:2708" + transfer.targetPath + "/" + ret;
                HttpURLConnection uploadConn = (HttpURLConnection) new URL(url).openConnection();
                uploadConn.setUseCaches(false);
                uploadConn.setRequestMethod("GET");
                uploadConn.setRequestProperty("PP2PAuth", token);
                uploadConn.setRequestProperty("Cookie", cookies);
                int status = uploadConn.getResponseCode();
                uploadConn.disconnect();
                // Any status other than 200, not only 404, is taken to mean the name is free.
                if (status != HttpURLConnection.HTTP_OK) {
                    return ret;
                }
                ret = prefix + num + suffix;
                // Each step is 1 to factor. With factor 1 the probes are a.txt, a-1.txt, a-2.txt
                // and a-3.txt; then a-4.txt and a-5.txt are tried, after which gaps of 1 to 10
                // follow.
                num += random.nextInt(factor) + 1;
            }
            factor *= 10;
        }
        throw new TransferException(TransferError.BAD_DATA, "Can't resolve remote filename");
    }

    private HttpURLConnection openUploadConnection(String url,
                                                   String cookies,
                                                   String token,
                                                   long bytesToUpload) throws IOException {
        HttpURLConnection uploadConn = (HttpURLConnection) new URL(url).openConnection();
        uploadConn.setDoOutput(true);
        uploadConn.setDoInput(true);
        uploadConn.setUseCaches(false);
        uploadConn.setRequestMethod("PUT");
        uploadConn.setRequestProperty("PP2PAuth", token);
        uploadConn.setRequestProperty("Cookie", cookies);
        uploadConn.setRequestProperty("Content-Type", "application/octet-stream");
        // The body is streamed without buffering and must be exactly bytesToUpload bytes long;
        // HttpURLConnection reports a mismatch as an IOException.
        uploadConn.setFixedLengthStreamingMode(bytesToUpload);
        return uploadConn;
    }

    /**
     * STOPPED and CANCELLED both surface as CANCELLED, so doUpload sends the cancel broadcast
     * rather than a failure.
     */
    private void checkTransferState(TransferTask transfer) throws TransferException {
        if (transfer.state == TaskState.STOPPED) {
            throw new TransferException(TransferError.CANCELLED,
                    "Upload was stopped, but we don't support resume yet.");
        }
        else if (transfer.state == TaskState.CANCELLED) {
            throw new TransferException(TransferError.CANCELLED,
                    "Upload was cancelled");
        }
    }

    private void copyWithProgress(InputStream is, OutputStream os) throws TransferException, IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while (true) {
            // The state is checked before the read and again before the write, so a state change
            // during a blocking read stops the copy before another chunk goes out.
            checkTransferState(transfer);

            bytesRead = readChunk(buffer, is);
            if (bytesRead == -1) break;
            checkTransferState(transfer);

            writeChunk(buffer, bytesRead, os);
            progress.bytesUploaded += bytesRead;

            long now = SystemClock.elapsedRealtime();
            long timeDelta = (now - progress.lastSampleTime);
            // Speed is sampled at most once every 5 seconds as bytes since the last sample × 1000
            // / elapsed ms. The first sample is used as is, and later ones are smoothed as 3/4 old
            // plus 1/4 new: old 100000 and new 200000 give 125000.
            if (timeDelta > 5000) {
                long speed = ((progress.bytesUploaded - progress.lastSampleBytes) * 1000) / timeDelta;
                if (progress.bytesPerSecond == 0) {
                    progress.bytesPerSecond = speed;
                }
                else {
                    progress.bytesPerSecond = ((3 * progress.bytesPerSecond) + speed) / 4;
                }
                // Dividing by 1000 gives the logged kbytes value.
                Logger.debug(TAG, "Uploading " + progress.bytesUploaded + " at " + (progress.bytesPerSecond / 1000) + " kbytes/sec");
                progress.lastSampleTime = now;
                progress.lastSampleBytes = progress.bytesUploaded;
            }

            // Both limits must hold: more than 1.5 s and more than 4096 bytes since the last
            // report. This keeps progress broadcasts infrequent.
            if ((now - progress.lastReportTime > 1500) && (progress.bytesUploaded - progress.lastReportedBytes) > 4096) {
                progress.lastReportTime = now;
                progress.lastReportedBytes = progress.bytesUploaded;
                TransferReceiver.sendUploadProgress(transfer.source, transfer.transferId, transfer.totalBytes,
                        progress.bytesUploaded, transfer.destination, transfer.targetPath, false, context, false);
            }
        }
        // Pushes any buffered bytes to the connection before the response is read.
        os.flush();
    }

    private void performUpload(HttpURLConnection uploadConn) throws TransferException {
        InputStream is = null;
        DataOutputStream wr = null;
        try {
            try {
                is = context.getContentResolver().openInputStream(fileUri);
                wr = new DataOutputStream(uploadConn.getOutputStream());
            }
            catch (FileNotFoundException e) {
                throw new TransferException(TransferError.DISK_IO, "Failed to setup input/output streams");
            }
            catch (IOException e) {
                throw new TransferException(TransferError.NETWORK_IO, "Failed to setup input/output streams");
            }

            try {
                copyWithProgress(is, wr);
                // Reading the input stream completes the request. For a status of 400 or higher
                // HttpURLConnection throws an IOException here, which becomes NETWORK_IO below.
                uploadConn.getInputStream();
                int rc = uploadConn.getResponseCode();
                // Only 201 Created and 204 No Content count as success.
                if (rc != HttpURLConnection.HTTP_CREATED && rc != HttpURLConnection.HTTP_NO_CONTENT) {
                    Logger.error(TAG, "Unexpected server response: " + rc + " - " + uploadConn.getResponseMessage());
                    throw new TransferException(TransferError.NETWORK_IO,
                            "Invalid upload resposne: " + rc + " - " + uploadConn.getResponseMessage());
                }
                Logger.info(TAG, "Upload completed: " + transfer.targetPath);

                // Set to totalBytes so the final progress broadcast reports the whole file.
                progress.bytesUploaded = transfer.totalBytes;
                progress.lastReportedBytes = progress.bytesUploaded;
                TransferReceiver.sendUploadProgress(transfer.source, transfer.transferId, transfer.totalBytes,
                        progress.bytesUploaded, transfer.destination, transfer.targetPath, true, context, true);
                TransferReceiver.sendUploadSuccess(transfer.source, transfer.transferId, transfer.targetName, transfer.targetPath, context);
                listener.uploadSucceeded(transfer.source);
            }
            catch (IOException e) {
                throw new TransferException(TransferError.NETWORK_IO, "Network I/O during upload: " + e);
            }
        }
        finally {
            // Both streams are closed on every path, including after a TransferException.
            Utils.closeQuietly(is);
            Utils.closeQuietly(wr);
        }
    }

    /**
     * A write IOException becomes a DISK_IO TransferException.
     */
    private void writeChunk(byte[] buffer, int bytesRead, OutputStream os) throws TransferException {
        try {
            os.write(buffer, 0, bytesRead);
        }
        catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Error while uploading data on webdav", e);
            throw new TransferException(TransferError.DISK_IO, e.getMessage());
        }
    }

    private void doUpload() {
        HttpURLConnection uploadConn = null;
        try {

            // Returning here still runs the finally block, so uploadTaskReturned is called for
            // invalid transfers too.
            if (transfer.state == TaskState.INVALID) {
                return;
            }

            // URLEncoder turns spaces into '+', which is replaced by %20 for use in a URL path:
            // "my file.txt" becomes "my%20file.txt".
            String filename = URLEncoder.encode(transfer.targetName, "utf-8").replaceAll("\\+", "\\%20");

            // transfer.cookies is sent as the Cookie value, both here and on the PUT.
            String remoteName = resolveRemoteName(filename, transfer.cookies, authToken);

            String webdavUrl = "http://127.0.0.1:2708" + transfer.targetPath + "/" + remoteName;
            Logger.info(TAG, "Uploading file to: " + webdavUrl);

            uploadConn = openUploadConnection(webdavUrl, transfer.cookies, authToken, transfer.totalBytes);
            performUpload(uploadConn);
        }
        catch (MalformedURLException e) {
            Logger.errorWithThrowable(TAG, "Failed to upload file! Bad URL", e);
            reportFailure(transfer);
        }
        catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Failed to upload file! Network IO", e);
            reportFailure(transfer);
        }
        catch (TransferException e) {
            Logger.error(TAG, "Upload problem: " + e.getErrorCode() + " Message: " + e.getMessage());
            // Only CANCELLED sends the cancel broadcast; every other error code goes to
            // reportFailure.
            switch (e.getErrorCode()) {
                case CANCELLED:
                    TransferReceiver.sendTransferCanceled(transfer.source, context);
                    break;
                default:
                    reportFailure(transfer);
            }
        }
        finally {
            // Runs on every path, after any success, failure or cancel report.
            listener.uploadTaskReturned(transfer.source);
            if (uploadConn != null) uploadConn.disconnect();
        }
    }

    private void reportFailure(TransferTask transfer) {
        TransferReceiver.sendUploadFailed(transfer.source, transfer.transferId, transfer.targetName, context);
        // The failure broadcast goes out before the listener is told.
        listener.uploadFailed(transfer.source);
    }

    public TransferTask getTransfer() {
        return transfer;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Catches anything doUpload lets through, so the thread does not end with an uncaught
        // exception.
        try {
            doUpload();
        }
        catch (Exception e) {
            Logger.errorWithThrowable(TAG, "General exception during uplaod", e);
        }
    }
}
