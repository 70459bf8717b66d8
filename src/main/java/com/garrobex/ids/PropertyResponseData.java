/*
 * Mutable holder that pairs an error code with the returned properties.
 */
package com.garrobex.ids;

public class PropertyResponseData {
    public int errorCode;
    public Property[] properties;
}
