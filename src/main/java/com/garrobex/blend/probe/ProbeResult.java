/*
 * Classifies one probe outcome as an HTTP status, a success payload (which implies status 200) or
 * an exception. For exceptions statusCode stays 0, so isSuccess is false. The exception type then
 * decides whether the result is a timeout or carries an errno that isConnectionLost checks.
 */
package com.garrobex.blend.probe;

import android.os.Parcelable;

import com.garrobex.blend.util.Reflection;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * ProbeResult connection result. This may comes with additional data such as error code, available to the client
 * as needed.
 */
public class ProbeResult {
    private int statusCode;
    private int errno;
    private boolean timedOut;

    private Parcelable payload;
    final ProbeTask task;

    public ProbeResult(ProbeTask task, int status) {
        this.task = task;
        this.statusCode = status;
    }

    public ProbeResult(ProbeTask task, Parcelable data) {
        this.task = task;
        statusCode = HttpURLConnection.HTTP_OK;
        payload = data;
    }

    public ProbeResult(ProbeTask task, Exception ex, long startAt, long finishAt) {
        this.task = task;
        if (ex instanceof SocketException) {
            Throwable nested = ex.getCause();
            if (nested != null) {
                // The errno field is read by reflection from the SocketException's cause; without
                // a cause errno stays 0 and isConnectionLost is false.
                errno = (Integer) Reflection.getFieldValue(nested.getClass(), "errno", Integer.TYPE, nested);
            }
        } else if (ex instanceof SocketTimeoutException) {
            timedOut = true;
        } else if (ex instanceof EOFException && (finishAt-startAt) >= 60 * 1000) {
            timedOut = true;
        }
    }

    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    public Parcelable getPayload() {
        return this.payload;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean isConnectionLost() {
        return errno == 104 // ECONNRESET
            || errno == 111;// ECONNREFUSED
    }
}
