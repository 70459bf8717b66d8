/*
 * Receives results from the native PP2P engine: tunnel connect, disconnect and state events, SIP
 * registration outcomes, loaded peer device lists and log lines; the implementation is handed over
 * at initialization.
 */
package com.garrobex.pp2p;

import java.util.List;

public interface PP2PCallback {

    void onTunnelConnectSuccess(String device, String credentials);

    void onTunnelConnectFailure(String device, int errorCode, int sipCode);

    void onTunnelDisconnect(String device, int error);

    void onTunnelStateChanged(String device, int state);

    void onSIPRegisterSuccess();

    void onSIPRegisterFailure(int error);

    void onLoadDevicesSuccess(List<PP2PDevice> devices);

    void onLoadDevicesFail(String errorMsg);

    void onLogPrint(int logLevel, String tag, String message);
}
