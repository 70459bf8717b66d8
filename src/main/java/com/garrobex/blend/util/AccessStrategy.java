/*
 * Marker interface with no members; Reflection's primaryStrategy field holds an implementation.
 */
package com.garrobex.blend.util;

public interface AccessStrategy {
}
