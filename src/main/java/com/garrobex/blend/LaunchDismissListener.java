package com.garrobex.blend;

import android.content.DialogInterface;

/**
 * A dialog dismiss listener that closes this activity.  This is intended to be
 * configured to be run when an error message dialog is closed.
 */
class LaunchDismissListener implements DialogInterface.OnDismissListener {

    final LaunchActivity activity;

    /**
     * Creates a dialog dismiss listener that finishes the activity.
     * 
     * @param activity
     *            The activity that hosts the error dialog
     */
    LaunchDismissListener(LaunchActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal of the error dialog closes the activity, whether by button, back key or
        // cancel.
        activity.finish();
    }
}
