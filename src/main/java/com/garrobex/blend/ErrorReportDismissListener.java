/*
 * Finishes ErrorReportActivity when any dialog button is clicked, whatever which is; unlike the
 * cancel listener, it does not call cleanUpReports.
 */
package com.garrobex.blend;

import android.content.DialogInterface;

/**
 * A dialog click listener that finishes the activity.
 */
class ErrorReportDismissListener implements DialogInterface.OnClickListener {

    final ErrorReportActivity activity;

    ErrorReportDismissListener(ErrorReportActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.finish();
    }
}
