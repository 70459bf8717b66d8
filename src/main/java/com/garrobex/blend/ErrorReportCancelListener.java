package com.garrobex.blend;

import android.content.DialogInterface;

/**
 * A dialog cancel listener that cleans up collected error reports and finishes
 * the error report activity.
 */
class ErrorReportCancelListener implements DialogInterface.OnCancelListener {

    final ErrorReportActivity activity;

    ErrorReportCancelListener(ErrorReportActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Reports are removed before finishing because a cancelled report is never shared.
        activity.cleanUpReports();
        activity.finish();
    }
}
