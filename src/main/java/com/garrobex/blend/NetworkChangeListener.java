package com.garrobex.blend;

/**
 * An interface representing an event when the network connectivity changes.
 */
public interface NetworkChangeListener {

    /**
     * A callback method intended to notify a component network connectivity has
     * changed.
     *
     * @param isConnected
     *            If the network connectivity is restored.
     */
    public void onNetworkChanged(boolean isConnected);
}
