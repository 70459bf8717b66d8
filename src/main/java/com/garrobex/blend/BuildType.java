/*
 * Lists the three build kinds that BuildConfigHelper compares against.
 */
package com.garrobex.blend;

public enum BuildType {
    DEBUG,
    BETA,
    RELEASE
}
