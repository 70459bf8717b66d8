/*
 * Reopens ConnectToDeviceActivity for the device that DisconnectActivity holds, started for a
 * result with request code 0, so the disconnect screen stays beneath it and receives the outcome.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

/**
 * A click listener for reconnecting to a device.
 */
class DisconnectReconnectClickListener implements View.OnClickListener {

    final DisconnectActivity activity;

    DisconnectReconnectClickListener(DisconnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent reqIntent = new Intent(activity, ConnectToDeviceActivity.class);
        reqIntent.putExtra("com.garrobex.blend.intent.extra.DEVICE", activity.device);
        activity.startActivityForResult(reqIntent, 0);
    }
}
