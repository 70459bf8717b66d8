/*
 * Opens the error report activity from the login screen when clicked, adding
 * FLAG_ACTIVITY_NEW_TASK to the launch intent.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

class ErrorReportClickListener implements View.OnClickListener {
    final BlendBbidLoginActivity activity;

    ErrorReportClickListener(BlendBbidLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity, ErrorReportActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
}
