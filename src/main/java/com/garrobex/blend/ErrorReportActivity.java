/*
 * Builds a shareable report. onCreate prepares an ACTION_SEND_MULTIPLE intent of type
 * application/zip and a header with app version, device model and Android release, then starts
 * ErrorReportTask, which calls back into the package-private helpers. prepareLogs creates the
 * directory that zipLogs writes into. showProgress and hideProgress manage the single progress
 * dialog, and showError offers an OK dialog. cleanUpReports deletes files in the log directory
 * that LogZipFileFilter matches.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the logs and dumps and shares them with an app the user picks. It has no layout: a
 * progress dialog while the zip is made, an error dialog when it fails.
 */
public class ErrorReportActivity extends Activity {

    private static final String TAG = ErrorReportActivity.class.getSimpleName();

    Intent shareIntent;
    String reportText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("application/zip");
        reportText = "Blend " + BlendApplication.getInstance().getVersionName() + "\n"
                + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + "\n";
        new ErrorReportTask(this).execute();
    }

    void prepareLogs() {
        // zipLogs creates its file in this directory; without it FileOutputStream fails and
        // zipLogs returns null.
        new File(Logger.getLogDir()).mkdirs();
    }

    File zipLogs(File[] logs) {
        // The millisecond timestamp keeps successive reports from overwriting each other.
        File zip = new File(Logger.getLogDir(), "BlendLogs" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A null array yields an empty zip rather than an error.
            if (logs != null) {
                for (File log : logs) {
                    // Entries use only the file name. Two logs with the same name make
                    // putNextEntry throw a ZipException, which fails the whole zip.
                    out.putNextEntry(new ZipEntry(log.getName()));
                    try (FileInputStream in = new FileInputStream(log)) {
                        Utils.copyStream(in, out);
                    }
                    out.closeEntry();
                }
            }
            return zip;
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Failed to zip the logs", e);
            // The stream is already closed when this catch runs, so the partial file can be
            // removed.
            zip.delete();
            return null;
        }
    }

    void showProgress(String message) {
        // The dialog is indeterminate and cancelable. Cancelling runs ErrorReportCancelListener,
        // the same listener showError uses.
        progressDialog = ProgressDialog.show(this, null, message, true, true, new ErrorReportCancelListener(this));
    }

    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void showError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new ErrorReportDismissListener(this))
                .setOnCancelListener(new ErrorReportCancelListener(this))
                .show();
    }

    void cleanUpReports() {
        File[] reports = new File(Logger.getLogDir()).listFiles(new LogZipFileFilter(this));
        if (reports != null) {
            for (File report : reports) {
                report.delete();
            }
        }
    }
}
