/*
 * Marker interface with no members; Reflection's secondary and tertiary strategies are typed by
 * it.
 */
package com.garrobex.blend.util;

public interface FallbackStrategy {
}
