/*
 * Kinds of connection event; ConnectionEvent stores the lowercased name as Type.
 */
package com.garrobex.blend.events;

public enum EventType {
    CONNECTED,
    DISCONNECTED,
    INTERRUPTED,
    FAILED,
    SWITCHED,
}
