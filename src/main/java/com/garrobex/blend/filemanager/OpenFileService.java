package com.garrobex.blend.filemanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that downloads files from the device and opens them.
 */
public class OpenFileService extends Service {

    private static final String TAG = OpenFileService.class.getSimpleName();

    /**
     * find() accepts the three numeric parameters anywhere in the URL, adjacent and in this order,
     * e.g. attachment?sid=12&mid=3&aid=7.
     */
    private final Pattern attachmentPattern = Pattern.compile("sid=([0-9]+)&mid=([0-9]+)&aid=([0-9]+)");
    /**
     * With two worker threads, at most two open tasks run at once and further ones wait in the
     * pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleIntent(intent, flags, startId);
        // If the process is killed after this returns, the system does not recreate the service
        // until another startService call.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Builds a request for exactly one file, with all sizes as strings. For size "1024" the files
     * array holds one object with size "1024", the given name and source, type download and
     * clientData Device, while the outer totalSize stays "0" and destination stays empty.
     */
    private String buildDownloadRequest(String size, String url, String fileName) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("size", size);
        jsonObject.put("fileName", fileName);
        jsonObject.put("type", "download");
        jsonObject.put("downloadSource", url);
        jsonObject.put("clientData", "Device");

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);

        JSONObject downloadRequest = new JSONObject();
        downloadRequest.put("destination", "");
        downloadRequest.put("type", "download");
        downloadRequest.put("totalSize", "0");
        downloadRequest.put("files", jsonArray);

        return downloadRequest.toString();
    }

    /**
     * Deletes only the direct children of <external files dir>/temp. File.delete does not remove a
     * subdirectory that still holds files, and a missing temp folder makes listFiles return null,
     * so nothing is deleted.
     */
    public static void clearTempFiles(Context context) {

        File fileDirectory = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted.
        if (fileDirectory == null) {

            Logger.error(TAG, "External storage is not available");
            return;
        }

        String tempFolder = fileDirectory + File.separator + "temp";
        File filePath = new File(tempFolder);

        if (filePath != null) {

            File[] filesInFolder = filePath.listFiles();
            if (filesInFolder != null) {

                for (File file : filesInFolder) {

                    file.delete();
                }
            }
        }
    }

    /**
     * Asks the file transfer service to download the file at the given URL,
     * or opens the local copy if one is already present.
     *
     * @param url
     *            URL of file to download and open
     */
    void downloadFile(Context context, String url, String authToken,
                              String personalToken, String enterpriseToken) {

        HttpURLConnection urlConnection = null;
        String enterpriseDir = "http://127.0.0.1:2708/blendcore/device/enterprise/";
        // Enterprise URLs are sent to a separate download directory; every other URL counts as
        // personal.
        boolean isPersonalDownload = true;

        if (url.startsWith(enterpriseDir)) {

            isPersonalDownload = false;
        }

        try {

            URL targetURL = new URL(url);
            urlConnection = (HttpURLConnection) targetURL.openConnection();
            // transform cookies string
            String cookiesStr;
            // With an enterprise token the header carries both cookies, e.g. Authi_E=e1;
            // Authi_P=p1; otherwise it carries only Authi_P=p1. An empty enterprise token counts
            // as absent.
            if ((enterpriseToken != null) && (enterpriseToken.length() > 0)) {

                cookiesStr = String.format("%s=%s; %s=%s", "Authi_E",
                        enterpriseToken, "Authi_P", personalToken);
            } else {

                cookiesStr = String.format("%s=%s", "Authi_P",
                        personalToken);
            }

            // set headers
            urlConnection.setRequestProperty("PP2PAuth", authToken);
            // Asks for an uncompressed body, so that Content-Length, which is forwarded as the
            // size, counts the file's own bytes.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("Cookie", cookiesStr);

            urlConnection.setDefaultUseCaches(false);

            // getResponseCode sends the request; connection and I/O errors go to the catch below,
            // where they are only logged.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                String contentDisposition = urlConnection.getHeaderField("content-disposition");
                String filename = null;

                // The server's name is preferred; the name from the URL is used when the header is
                // absent or decodes to null.
                if (contentDisposition != null) {

                    filename = DownloadFileUtils.getDecodedContentDispositionFilename(contentDisposition);
                }

                if (filename == null) {

                    filename = DownloadFileUtils.getFileNameFromUrl(url);
                }

                if (filename != null) {

                    File fileDirectory = DownloadFileUtils.getDownloadDirectory(context, isPersonalDownload);
                    // With no usable download directory the method gives up without logging.
                    if (fileDirectory == null) {

                        return;
                    }

                    String length = urlConnection.getHeaderField("Content-Length");

                    // When the length is missing, the transfer service receives -1.
                    if ((length == null) || length.isEmpty()) {

                        length = "-1";
                    }

                    File destinationFile = new File(fileDirectory, filename);

                    // Canonical paths resolve .. in a name supplied by the server, so a name like
                    // ../x leaves the directory and is refused. An IOException from the check goes
                    // to the catch.
                    if (!isInsideDirectory(fileDirectory, destinationFile)) {

                        Logger.error(TAG, "File name points outside the download directory. Can't " + "download or open: " + url);
                        return;
                    }

                    if (destinationFile.exists()) {

                        // We already have this file. Open it, don't download
                        // it.
                        openWithUniqueName(fileDirectory, filename);
                    } else {

                        // The transfer request carries the path relative to the server, e.g.
                        // /blendcore/device/a.pdf?download=1.
                        url = url.replace("http://127.0.0.1:2708", "");
                        requestDownload(url, filename, length, cookiesStr, authToken);
                    }
                } else {

                    Logger.error(TAG, "Failed to obtain file name. Can't " + "download or open: " + url);
                }
            } else {

                Logger.error(TAG, "Received invalid response during " +
                        "download: " + responseCode + " " + urlConnection.getResponseMessage());
            }
        } catch (Exception exception) {

            Logger.errorWithThrowable(TAG, "Failed to open file!", exception);
        } finally {

            // Runs on every exit, including the early returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Handle the Intent, checking for the appropriate extras and start the
     * download and open task
     */
    private void handleIntent(Intent intent, int flags, int startId) {

        Bundle extras = intent.getExtras();
        String downloadUrl = extras.getString("com.garrobex.blend.intent.extra.EXTRA_DOWNLOAD_URL");
        boolean isValidUrl = false;

        if (downloadUrl != null) {

            boolean isFileTransferGetUrl = downloadUrl.startsWith("http://127.0.0.1:2708/blendcore/messages/broker/attachment?sid=");
            boolean isDeviceUrl = downloadUrl.startsWith("http://127.0.0.1:2708/blendcore/device");
            // Only the attachment endpoint or a path under /blendcore/device is accepted; any
            // other URL is dropped without logging.
            isValidUrl = isFileTransferGetUrl || isDeviceUrl;
        }

        if (isValidUrl) {

            if (downloadUrl.startsWith("http://127.0.0.1:2708/blendcore/messages/broker/attachment?sid=")) {

                // Attachment URLs must carry sid, mid and aid parameters.
                Matcher matcher = attachmentPattern.matcher(downloadUrl);

                if (matcher == null || !matcher.find()) {

                    return;
                }
            }

            String personalCookie = extras.getString("com.garrobex.blend.intent.extra.DEVICE_PERSONAL_TOKEN");
            String enterpriseCookie = extras.getString("com.garrobex.blend.intent.extra.EXTRA_DEVICE_ENTERPRISE_TOKEN");
            String credential = extras.getString("com.garrobex.blend.intent.extra.CREDENTIAL");

            // A task is queued only when a personal token is present. A missing enterprise token
            // becomes an empty string, which downloadFile treats as no token.
            if (personalCookie != null) {

                if (personalCookie == null) {

                    personalCookie = "";
                }

                if (enterpriseCookie == null) {

                    enterpriseCookie = "";
                }

                executor.execute(new OpenFileTask(this, downloadUrl, credential, personalCookie, enterpriseCookie));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The service is start-only: binding returns no interface.
        return null;
    }

    /**
     * Appending the separator stops a sibling with a longer name from passing: with base /d/dl,
     * /d/dl2/x fails and /d/dl/x passes. A name that resolves to the directory itself, such as
     * ".", also fails.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {

        String basePath = directory.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Opens given file with an appropriate app as specified by the mimetype
     *
     * @param targetFile Given File to check
     */
    private void openFile(File targetFile) {

        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(targetFile);
        viewIntent.setDataAndType(data, DownloadFileUtils.getMimeType(data));
        // Required because the activity is started from a Service, which has no task of its own.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(viewIntent);
    }

    /**
     * The name and extension are split once. For a.pdf: if a(1).pdf is absent, a.pdf opens; if
     * a(1).pdf exists but a(2).pdf does not, a(1).pdf opens. Without an extension the candidate
     * name is readme(1). with a trailing dot.
     */
    private void openWithUniqueName(File fileDirectory, String originalFileName) {

        // Look for numbered copies <filename>(1).<ext>, <filename>(2).<ext>, ...
        // and open the last one that exists, checking up to 1000 versions.
        String baseFileName;
        String extension = "";
        int lastDotIndex = originalFileName.lastIndexOf('.');

        if (lastDotIndex != -1) {

            baseFileName = originalFileName.substring(0, lastDotIndex);
            extension = originalFileName.substring(lastDotIndex + 1);
        } else {

            // Some file types do not appear to have extensions - try
            // to cope with this
            baseFileName = originalFileName;
        }

        int counter = 1;

        while (true) {

            StringBuilder filenameBuilder = new StringBuilder(baseFileName);
            filenameBuilder.append('(').append(counter++).append(')').append('.').append(extension);
            String fileName = filenameBuilder.toString();
            File baseFile = new File(fileDirectory, fileName);

            if (!baseFile.exists()) {

                openFile(new File(fileDirectory, originalFileName));
                return;
            }

            // counter is already incremented, so it reads 1000 right after (999) is found to
            // exist; in that case nothing is opened.
            if (counter == 1000) {

                Logger.error(TAG, "Something is really going wrong. Over " + "1000 versions of the same file. Stop");
                return;
            }

            originalFileName = fileName;
        }
    }

    /**
     * These keys must match the ones handleIntent reads; the service then runs the work on its own
     * thread pool.
     */
    public static final void startDownload(String downloadUrl,
                                           String personalCookie,
                                           String enterpriseCookie,
                                           String credential,
                                           Context context) {

        Bundle extras = new Bundle();
        extras.putString("com.garrobex.blend.intent.extra.DEVICE_PERSONAL_TOKEN", personalCookie);
        extras.putString("com.garrobex.blend.intent.extra.EXTRA_DEVICE_ENTERPRISE_TOKEN", enterpriseCookie);
        extras.putString("com.garrobex.blend.intent.extra.EXTRA_DOWNLOAD_URL", downloadUrl);
        extras.putString("com.garrobex.blend.intent.extra.CREDENTIAL", credential);

        Intent intent = new Intent(context, OpenFileService.class);
        intent.putExtras(extras);

        context.startService(intent);
    }

    /**
     * Strips only a trailing ?download=1, so /blendcore/device/a.pdf?download=1 becomes
     * /blendcore/device/a.pdf. It then passes true as openTransfer. A JSON failure is logged and
     * no command is sent.
     */
    private void requestDownload(String url, String fileName, String length, String cookiesStr, String authToken) {

        try {

            // serialize to FT file transfer request json object
            String message = buildDownloadRequest(length,
                    url.endsWith("?download=1") ?
                            url.substring(0, url.indexOf("?download=1")) :
                            url,
                    fileName);

            // send to file manager
            TransferCommands.requestDownload(message,
                    cookiesStr,
                    authToken,
                    true,
                    getApplicationContext());
        } catch (JSONException exception) {

            Logger.errorWithThrowable(TAG, "JSON Error: Failed to generate download request", exception);
            return;
        }
    }
}
