/*
 * Passes each network connectivity change on to the application's pp2p component, and does nothing
 * while that component is still null.
 */
package com.garrobex.blend;

class ApplicationCallbackForwarder implements NetworkChangeListener {
    final BlendApplication app;

    ApplicationCallbackForwarder(BlendApplication application) {
        app = application;
    }

    @Override
    public void onNetworkChanged(boolean wlanEnabled) {
        if (app.pp2p != null) {
            app.pp2p.notifyNetworkConnectivity(wlanEnabled);
        }
    }
}
