/*
 * Immutable name and value pair for one requested user property.
 */
package com.garrobex.ids;

public class Property {
    public final String name;
    public final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
