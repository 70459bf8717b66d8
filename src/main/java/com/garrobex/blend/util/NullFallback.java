/*
 * Empty FallbackStrategy implementation, used as Reflection's secondaryStrategy default.
 */
package com.garrobex.blend.util;

final class NullFallback implements FallbackStrategy {
}
