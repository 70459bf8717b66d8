/*
 * Forwards each SDK event to the client callback stored on the application, when one is
 * registered, after doing Blend's own work for that event. Connect, disconnect and failure events
 * update the shared application.inForeground flag and report to application.cclStore before the
 * client hears of them. Device list events also reach local listeners: a failed load becomes a
 * local broadcast, and a successful one queues a device list update on the main thread. Log events
 * only pass through the Blend logger.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.events.ErrorCode;
import com.garrobex.pp2p.PP2PCallback;

import java.util.List;

/**
 * This conduit captures SDK events and notifies listening components accordingly.
 */
class BlendPP2PCallback implements PP2PCallback {
    /**
     * The shared application, whose pp2pCallback, inForeground flag and cclStore the tunnel
     * handlers read or update.
     */
    final BlendApplication application;

    BlendPP2PCallback(BlendApplication application) {
        this.application = application;
    }

    @Override
    public void onLoadDevicesFail(String error) {
        PP2PCallback callback;

        // The client callback is read fresh on each event and may be null, in which case only the
        // local work below happens.
        callback = application.pp2pCallback;
        if (callback != null) {
            callback.onLoadDevicesFail(error);
        }

        // The device list screen waits for this broadcast, so a failed load reaches it too.
        Intent intent = new Intent("com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES");
        // KEY_SUCCESS false marks the failure; ConnectToDeviceReceiver acts on this action without
        // reading that extra.
        intent.putExtra("com.garrobex.blendbroadcastinfo.KEY_SUCCESS", false);
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    @Override
    public void onLoadDevicesSuccess(List devices) {
        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onLoadDevicesSuccess(devices);
        }

        // Update the user device list on the main thread after the client callback has been notified.
        new Handler(Looper.getMainLooper()).post(new UserDeviceListUpdater(this, devices));
    }

    /**
     * Logging interface to mirror SDK messages through Blend log
     * @param level log level
     * @param tag log tag
     * @param message log message
     */
    @Override
    public void onLogPrint(int level, String tag, String message) {
        // Passes null as the third argument, so SDK messages go through the Blend logger at the
        // SDK's own level and tag.
        Logger.log(level, tag, null, message);
    }

    @Override
    public void onSIPRegisterFailure(int reason) {
        Logger.debug(BlendApplication.TAG, "!@!@ SIP REGISTER FAILURE - code=" + reason);
        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onSIPRegisterFailure(reason);
        }
    }

    @Override
    public void onSIPRegisterSuccess() {
        Logger.debug(BlendApplication.TAG, "!@!@ SIP REGISTER SUCCESS");
        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onSIPRegisterSuccess();
        }
    }

    @Override
    public void onTunnelConnectFailure(String uuid, int errorCode, int sipCode) {
        Logger.debug(BlendApplication.TAG, "!@!@ TUNNEL CONNECT FAILURE - " + uuid + ", code=" + errorCode);
        // A failed connect clears inForeground, as a disconnect does; only a successful connect
        // sets it.
        application.inForeground = false;

        ErrorCode error;

        // Maps SDK codes to Blend error codes before reporting them: -10 ICE failed, -6 declined,
        // -5 busy, -4 unavailable, -2 SIP unregistered, and any other value, e.g. -3, falls to
        // TunnelGeneral. The raw errorCode and sipCode still reach the client callback unchanged.
        switch (errorCode) {
        case -10:
            error = ErrorCode.TunnelDeviceIceFailed;
            break;
        case -6:
            error = ErrorCode.TunnelDeviceDeclined;
            break;
        case -5:
            error = ErrorCode.TunnelDeviceBusy;
            break;
        case -4:
            error = ErrorCode.TunnelDeviceUnavailable;
            break;
        case -2:
            error = ErrorCode.SipUnregistered;
            break;
        default:
            error = ErrorCode.TunnelGeneral;
            break;
        }
        application.cclStore.reportFailure(error);

        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onTunnelConnectFailure(uuid, errorCode, sipCode);
        }
    }

    @Override
    public void onTunnelConnectSuccess(String uuid, String credentials) {
        Logger.debug(BlendApplication.TAG, "!@!@ TUNNEL CONNECT SUCCESS - " + uuid);
        // The flag is set before the client is notified, so it is already true when the client's
        // onTunnelConnectSuccess runs.
        application.inForeground = true;
        application.cclStore.markPaused();

        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onTunnelConnectSuccess(uuid, credentials);
        }
    }

    @Override
    public void onTunnelDisconnect(String uuid, int errorCode) {
        Logger.debug(BlendApplication.TAG, "!@!@ TUNNEL DISCONNECTED - " + uuid + ", code=" + errorCode);
        application.inForeground = false;
        // Records the disconnect in the store before the client callback sees it.
        application.cclStore.reportDisconnected();

        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onTunnelDisconnect(uuid, errorCode);
        }
    }

    @Override
    public void onTunnelStateChanged(String uuid, int state) {
        // State changes are only logged and forwarded; they touch neither inForeground nor the
        // store.
        Logger.debug(BlendApplication.TAG, "!@!@ TUNNEL STATE CHANGED - " + uuid + ", state=" + state);

        PP2PCallback callback = application.pp2pCallback;
        if (callback != null) {
            callback.onTunnelStateChanged(uuid, state);
        }
    }
}
