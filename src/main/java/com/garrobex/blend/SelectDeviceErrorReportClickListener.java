package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

class SelectDeviceErrorReportClickListener implements View.OnClickListener {
    final BlendSelectDeviceActivity activity;

    SelectDeviceErrorReportClickListener(BlendSelectDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Opens the error report screen from device selection, in a new task as from the login
        // screen.
        Intent i = new Intent(activity, ErrorReportActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
}
