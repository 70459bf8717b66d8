package com.garrobex.blend;

/**
 * Gives a version string and a locale string for the authenticated device.
 */
public interface AuthInfoSource {
    String getVersion();
    String getLocale();
}
