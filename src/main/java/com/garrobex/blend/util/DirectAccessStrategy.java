/*
 * Empty AccessStrategy implementation, used as Reflection's primaryStrategy default.
 */
package com.garrobex.blend.util;

final class DirectAccessStrategy implements AccessStrategy {
}
