/*
 * Turns TransferProgress entries into JSON messages and hands them to the page through a
 * WebCaller. Each message holds totalBytesTransferred, totalSize, a status and a files array.
 * reportInProgress sends one entry with status "inprogress", while reportSummary sends a whole
 * collection with the caller's status. Messages are built on the calling thread, and sendScript
 * then posts a ScriptDispatcher to the main thread, which reads webCaller only when it runs.
 * setWebCaller must come first; until then both report methods only log an error.
 */
package com.garrobex.blend.filemanager;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to report transfer progress to the web page script.
 */
public class ProgressReporter {
    /** Log tag used by this class */
    private final static String logTag = ProgressReporter.class.getSimpleName();

    /** Runs the progress scripts in the web page */
    WebCaller webCaller;

    /**
     * The destinationPath and sourcePath keys appear only when set, and clientData only when it is
     * also non-empty.
     */
    private JSONObject toJson(TransferProgress entry) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        if (entry.fileName == null
                || entry.type == null
                || entry.status == null) {
            // Entry is missing some required data
            return null;
        }
        jsonObject.put("transferId", entry.transferId);
        jsonObject.put("size", entry.fileSize);
        jsonObject.put("bytesProcessed", entry.bytesTransferred);
        jsonObject.put("type", entry.type);
        jsonObject.put("fileName", entry.fileName);
        jsonObject.put("status", entry.status);

        if (entry.destination != null)
            jsonObject.put("destinationPath", entry.destination);

        if (entry.source != null)
            jsonObject.put("sourcePath", entry.source);

        if (entry.clientData != null && !entry.clientData.isEmpty())
            jsonObject.put("clientData", entry.clientData);

        return jsonObject;
    }

    private void sendScript(String message) {
        // Wraps the JSON in a ScriptDispatcher and runs it on the main thread through
        // Utils.runOnMainThread.
        Utils.runOnMainThread(new ScriptDispatcher(this, message));
    }

    /**
     * Every element of summary must be a TransferProgress, because the cast is unchecked. Entries
     * that toJson rejects are skipped, so files can be shorter than summary or empty. The method
     * returns null after logging if JSON building fails.
     */
    public String buildSummary(long bytesTransferred, long totalBytes, Collection summary, String status)
    {
        String payload = null;
        try {
            JSONArray array = new JSONArray();
            for (Object o : summary) {
                JSONObject jsonObject = toJson((TransferProgress) o);
                // Entries can only be dropped if they have invalid data
                if ( jsonObject == null )
                    continue;

                array.put(jsonObject);

            }
            JSONObject message = new JSONObject();
            message.put("totalBytesTransferred", bytesTransferred);
            message.put("totalSize", totalBytes);
            message.put("status", status);
            message.put("files", array);
            payload = message.toString();
        }
        catch (JSONException e) {
            Logger.errorWithThrowable(logTag, "JSON parsing error!", e);
        }
        return payload;
    }

    /**
     * Even when toJson rejects the entry, a message with an empty files array is still sent, so
     * the totals reach the page.
     */
    public void reportInProgress(TransferProgress progress, long bytesTransferred, long totalBytes) {
        if (webCaller == null)
            Logger.error(logTag, "WebCaller is not set");
        else
            try {
                JSONArray array = new JSONArray();
                JSONObject jsonObject = toJson(progress);
                if ( jsonObject != null )
                {
                    array.put(jsonObject);

                }

                JSONObject message = new JSONObject();
                message.put("status", "inprogress");
                message.put("totalBytesTransferred", bytesTransferred);
                message.put("totalSize", totalBytes);
                message.put("files", array);

                sendScript(message.toString());
            }
            catch (JSONException e) {
                Logger.errorWithThrowable(logTag, "JSON parsing error!", e);
            }
    }

    public void setWebCaller(WebCaller webCaller) {
        this.webCaller = webCaller;
    }

    public void reportSummary(long bytesTransferred, long totalBytes, Collection summary, String status) {
        if (webCaller == null)
            Logger.error(logTag, "WebCaller is not set");
        else if ( summary.size() != 0 ) {
            String message = buildSummary(bytesTransferred, totalBytes, summary, status);
            if ( message != null )
                sendScript(message);
        }

    }
}
