package com.garrobex.blend;

import android.os.Binder;

/**
 * Provides access to the internal Blend core service.
 */
public class BlendBinder extends Binder {
    final BlendService service;

    public BlendBinder(BlendService service) {
        this.service = service;
    }

    /**
     * Lets a client bound in the same process call the service directly.
     */
    public BlendService getService() {
        return this.service;
    }
}
