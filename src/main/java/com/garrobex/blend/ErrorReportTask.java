/*
 * Gathers log files into a zip off the UI thread and hands it to a share chooser. onPreExecute
 * shows progress. doInBackground has the activity prepare logs, then zips every txt, log and dmp
 * file in the log directory. onPostExecute attaches the zip through a FileProvider URI, or shows
 * an error when no file came back. The UI work and the shared shareIntent and reportText all
 * belong to ErrorReportActivity.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.garrobex.blend.util.ExtensionFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A task that asynchronously collects error logs and shares them with other components.
 */
class ErrorReportTask extends AsyncTask<Void, Void, File> {

    final ErrorReportActivity activity;

    ErrorReportTask(ErrorReportActivity activity) {

        this.activity = activity;
    }

    @Override
    protected File doInBackground(Void... params) {

        return collectErrorReports(params);
    }

    protected File collectErrorReports(Void... params) {

        final File dir = new File(Logger.getLogDir());

        // Logs are prepared before the directory is listed, so any files that step writes end up
        // in the zip.
        activity.prepareLogs();
        final File logs[] = dir.listFiles(new ExtensionFilter("txt", "log", "dmp"));
        return activity.zipLogs(logs);
    }

    @Override
    protected void onPreExecute() {

        activity.showProgress(activity.getString(R.string.error_report_progress_message));
    }

    @Override
    protected void onPostExecute(File report) {

        shareReport(report);
    }

    protected void shareReport(File report) {

        // A null zip keeps the activity open with an error message instead of a chooser.
        if (report != null) {

            activity.shareIntent.putExtra(Intent.EXTRA_TEXT, activity.reportText);

            // Attach the file to the mail intent
            final ArrayList<Uri> attachedUris = new ArrayList<Uri>();
            Uri uri = FileProvider.getUriForFile(activity, "com.garrobex.blend.FileProviderAuthority", report);
            attachedUris.add(uri);
            // setFlags replaces any flags already on shareIntent with the read grant.
            activity.shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachedUris);

            // Grant permissions to all the email clients
            final List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(activity.shareIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Grants read access on every attached URI to each package that can handle the share
            // intent.
            for (final ResolveInfo resolveInfo : resInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                for (final Uri attachedUri : attachedUris) {
                    activity.grantUriPermission(packageName, attachedUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            activity.startActivity(Intent.createChooser(activity.shareIntent,
                    activity.getString(R.string.error_report_app_chooser_title)));
            activity.hideProgress();
            // The activity finishes right after the chooser is launched.
            activity.finish();
        } else {
            activity.hideProgress();
            activity.showError(activity.getString(R.string.error_report_failed_message));
        }
    }
}
