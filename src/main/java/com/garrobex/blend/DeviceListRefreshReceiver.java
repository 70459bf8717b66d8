/*
 * Broadcast receiver that reloads the activity's device list on any intent it gets, without
 * looking at the action or extras.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceListRefreshReceiver extends BroadcastReceiver {
    final BlendSelectDeviceActivity activity;

    DeviceListRefreshReceiver(BlendSelectDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.loadDevices();
    }
}
