/*
 * Publishes a newly received device list. It orders the list by the saved preferred order, saves
 * the resulting order back, and replaces the application's device list. It then broadcasts locally
 * that user devices were received successfully.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.util.DeviceOrder;

import java.util.List;

class UserDeviceListUpdater implements Runnable {
    final BlendPP2PCallback host;
    final List devices;

    UserDeviceListUpdater(final BlendPP2PCallback host, final List devices) {
        this.host = host;
        this.devices = devices;
    }

    @Override
    public void run() {
        String preferredOrder = DeviceOrder.loadPreferredOrder(host.application.getApplicationContext());
        List orderedDevices = DeviceOrder.applyPreferredOrder(devices, preferredOrder);
        DeviceOrder.savePreferredOrder(orderedDevices, host.application.getApplicationContext());
        // The list is replaced before the broadcast, so receivers that read the application's
        // devices see the new ones.
        host.application.devices.clear();
        host.application.devices.addAll(orderedDevices);
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(host.application.getApplicationContext());
        Intent intent = new Intent("com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES");
        intent.putExtra("com.garrobex.blendbroadcastinfo.KEY_SUCCESS", true);
        broadcastMgr.sendBroadcast(intent);
    }
}
