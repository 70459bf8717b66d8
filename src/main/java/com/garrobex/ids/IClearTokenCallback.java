/*
 * Receives a clear-token request's id and its integer result code.
 */
package com.garrobex.ids;

public interface IClearTokenCallback {
    void call(int requestId, int result);
}
