package com.garrobex.blend;

/**
 * Actions a connection screen exposes to drive, cancel or retry a device connection.
 */
public interface ConnectionCallbacks {

    public void connect();

    public void cancel();

    public void retry();

    public String getDeviceName();

    public String getDeviceAddress();

    void clearCredentials();

    void showProgress();

    void hideProgress();
}
