/*
 * Empty FallbackStrategy implementation, used as Reflection's tertiaryStrategy default.
 */
package com.garrobex.blend.util;

final class LoggingFallback implements FallbackStrategy {
}
