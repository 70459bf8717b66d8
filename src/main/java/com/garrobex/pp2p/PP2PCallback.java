package com.garrobex.pp2p;

import java.util.List;

/**
 * Receives the results of commands run by the engine that was given this callback in
 * PP2P.initialize.
 */
public interface PP2PCallback {

    public abstract void onTunnelConnectSuccess(String device, String tunnelHostName);

    public abstract void onTunnelConnectFailure(String device, int protocol, int error);

    public abstract void onTunnelDisconnect(String device, int error);

    public abstract void onTunnelStateChanged(String device, int state);

    public abstract void onSIPRegisterSuccess();

    public abstract void onSIPRegisterFailure(int error);

    public abstract void onLoadDevicesSuccess(List<PP2PDevice> devices);

    public abstract void onLoadDevicesFail(String errorMsg);

    public void onLogPrint(int logLevel, String tag, String message);
}
