/*
 * Each app channel pairs a name, which the notification managers use as the notification tag, with
 * a port value; the SMS manager also uses that port as its notification id.
 */
package com.garrobex.blend.notifications;

public enum AppChannel {
    BBM_APP("BBM_APP", 7777),
    HUB_APP("HUB_APP", 8888),
    SMS_APP("SMS_APP", 9999),
    CAL_APP("CAL_APP", 22222);
    
    private String name;
    private int port;

    private AppChannel(String name, int port) {
        this.name = name;
        this.port = port;
    }

    public String getName() {
        return this.name;
    }

    public int getPort() {
        return this.port;
    }
}
