/*
 * Immutable name and value pair for one token attribute, such as TOKEN_SECRET.
 */
package com.garrobex.ids;

public class TokenParam {
    public final String name;
    public final String value;

    public TokenParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
