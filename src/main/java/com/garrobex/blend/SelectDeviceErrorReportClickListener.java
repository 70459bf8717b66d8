package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

class SelectDeviceErrorReportClickListener implements View.OnClickListener {
    final BlendSelectDeviceActivity activity;

    SelectDeviceErrorReportClickListener(BlendSelectDeviceActivity activity2) {
        super();
        this.activity = activity2;
    }

    @Override
    public void onClick(View view) {
        // Opens the error report screen from device selection, with the same flag value as the
        // login screen.
        Intent i = new Intent(activity, ErrorReportActivity.class);
        i.addFlags(268435456);
        activity.startActivity(i);
    }
}
