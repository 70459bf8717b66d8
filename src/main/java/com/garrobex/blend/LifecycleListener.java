package com.garrobex.blend;

/**
 * Interface definition for listeners that care about the life cycle of an
 * activity
 */
public interface LifecycleListener {
    /**
     * Called when the observed activity starts; paired with stop().
     */
    public void start();

    public void stop();
}
