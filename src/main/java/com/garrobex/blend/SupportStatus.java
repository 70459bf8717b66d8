package com.garrobex.blend;

/**
 * SupportStatus represents the valid status levels of device support for Blend client.
 */
public enum SupportStatus {
    SUPPORTED, // This device can support Blend client to run
    /**
     * Manufacturer is "RIM" or "BlackBerry", in any case.
     */
    UNSUPPORTED_RUNTIME,
    /**
     * smallestScreenWidthDp is below 600.
     */
    UNSUPPORTED_SCREENSIZE,
}
