/*
 * Receives a failed request's id, its result code and descriptive info text.
 */
package com.garrobex.ids;

public interface IFailureCallback {
    void call(int requestId, int result, String info);
}
