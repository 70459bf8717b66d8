/*
 * Receives the tunnel library's callbacks for BlendService. A successful connect stores the device
 * id and credential on the service, then starts a discovery probe whose result returns to the
 * service through ConnectResultHandler. A failure or disconnect sends a local broadcast and stops
 * the service. States 1 to 3 become connection-status broadcasts, and the device-list, SIP and log
 * callbacks have empty bodies.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.probe.DiscoveryProbeTask;
import com.garrobex.pp2p.PP2PCallback;

import java.util.List;

class TunnelCallback implements PP2PCallback {
    final BlendService service;

    TunnelCallback(BlendService service) {
        this.service = service;
    }

    @Override
    public void onLoadDevicesFail(String reason) {
    }

    @Override
    public void onLoadDevicesSuccess(List deviceIds) {
    }

    @Override
    public void onSIPRegisterFailure(int reason) {
    }

    @Override
    public void onSIPRegisterSuccess() {
    }

    @Override
    public void onTunnelConnectSuccess(String deviceId, String credentials) {
        // main tunnel setup has completed!
        Logger.info(BlendService.logTag, "Received PP2P tunnel connect success");

        // These fields are written before the probe starts because the probe receives the values
        // read back from them.
        service.deviceId = deviceId;
        service.credential = credentials;

        ConnectResultHandler resultHandler = new ConnectResultHandler(this);
        DiscoveryProbeTask probeTask = new DiscoveryProbeTask(resultHandler);
        // SERIAL_EXECUTOR runs AsyncTasks one at a time, so this probe waits behind any other task
        // already queued there.
        probeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, service.deviceId, service.credential);
    }

    @Override
    public void onTunnelConnectFailure(String tunnelId, int errorCode, int errorResponse) {
        Logger.info(BlendService.logTag, "Received PP2P tunnel connect failure -- tearing down BlendService");
        Intent errorIntent = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED");
        errorIntent.putExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_CODE", errorCode);
        errorIntent.putExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_RESPONSE", errorResponse);
        // send and leave immediately
        LocalBroadcastManager.getInstance(service.getBaseContext()).sendBroadcast(errorIntent);
        service.stopSelf();
    }

    @Override
    public void onTunnelDisconnect(String p, int reason) {
        Logger.info(BlendService.logTag, "Received PP2P tunnel disconnect -- tearing down BlendService");
        Intent disconnectIntent = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED");
        // send and leave immediately
        LocalBroadcastManager.getInstance(service.getBaseContext()).sendBroadcast(disconnectIntent);
        // WebViewActivity listens for this action between onStart and onStop, so the broadcast
        // goes out before the service stops itself.
        service.stopSelf();
    }

    @Override
    public void onTunnelStateChanged(String p, int state) {
        // Only states 1, 2 and 3 are reported; any other state value sends no status broadcast.
        switch (state) {
            case 1:
                service.broadcastConnectState(R.string.conn_status_initializing);
                break;
            case 2:
                service.broadcastConnectState(R.string.conn_status_calling);
                break;
            case 3:
                service.broadcastConnectState(R.string.conn_status_establishing);
                break;
        }
    }

    @Override
    public void onLogPrint(int logevel, String tag, String msg) {
    }
}
