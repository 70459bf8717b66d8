/*
 * Turns connectivity broadcasts into a single connected flag and passes it to its
 * NetworkChangeListener.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Broadcast receiver for monitoring network connectivity changed event.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    static final String logTag = NetworkChangeReceiver.class.getSimpleName();
    private final NetworkChangeListener listener;

    public NetworkChangeReceiver(NetworkChangeListener listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Any exception here, including one thrown by the listener, is swallowed, so that event is
        // simply lost.
        try {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo =
                    connMgr.getActiveNetworkInfo();
            // No active network counts as disconnected, and a network that is still connecting
            // counts as connected.
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            Logger.debug(logTag, "Receive network changed event. Connected: " + isConnected);
            if (listener != null) {
                listener.onNetworkChanged(isConnected);
            }
        } catch (Exception ignore) {
        }
    }
}
