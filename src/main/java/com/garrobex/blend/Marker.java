package com.garrobex.blend;

/**
 * A marker interface.
 */
public interface Marker {
}
