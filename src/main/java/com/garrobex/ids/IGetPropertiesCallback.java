/*
 * Receives a property request's id and the properties it returned.
 */
package com.garrobex.ids;

public interface IGetPropertiesCallback {
    void call(int requestId, Property[] properties);
}
