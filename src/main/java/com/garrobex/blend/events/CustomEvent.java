package com.garrobex.blend.events;

/**
 * "Custom" message to report application data.
 */
public class CustomEvent extends CclMessage {
    /**
     * Every custom event has the message type "Custom"; the name becomes its token.
     */
    public CustomEvent(String name) {
        super("Custom", name);
    }
}
