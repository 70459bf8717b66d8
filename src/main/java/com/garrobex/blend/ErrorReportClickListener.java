package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

class ErrorReportClickListener implements View.OnClickListener {
    final BlendBbidLoginActivity activity;

    ErrorReportClickListener(BlendBbidLoginActivity activity2) {
        activity = activity2;
    }

    @Override
    public void onClick(View v) {
        // Opens the error report screen from the BBID login screen.
        Intent i = new Intent(activity, ErrorReportActivity.class);
        i.addFlags(268435456);
        activity.startActivity(i);
    }
}
