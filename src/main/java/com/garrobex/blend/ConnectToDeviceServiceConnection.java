/*
 * Binds ConnectToDeviceActivity to BlendService: once bound, it stores the service on the activity
 * and starts the connection a single time.
 */
package com.garrobex.blend;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection to the BlendService.
 */
class ConnectToDeviceServiceConnection implements ServiceConnection {

    final ConnectToDeviceActivity activity;

    ConnectToDeviceServiceConnection(ConnectToDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.info(ConnectToDeviceActivity.TAG, "Connected to BlendService");

        // Cast the IBinder to obtain the service instance
        BlendBinder binder = (BlendBinder) service;
        activity.blendService = binder.getService();
        // connectStarted keeps a second onServiceConnected, for example after a rebind, from
        // starting another connection.
        if (!activity.connectStarted) {
            activity.startConnection();
            activity.connectStarted = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Logger.info(ConnectToDeviceActivity.TAG, "Disconnected from BlendService");
    }
}
