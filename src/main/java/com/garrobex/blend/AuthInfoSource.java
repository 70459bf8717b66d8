package com.garrobex.blend;

/**
 * Gives the device credential and the Authi cookie string for the authenticated device.
 */
public interface AuthInfoSource {
    String getCredential();
    String getCookies();
}
