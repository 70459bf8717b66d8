/*
 * Receives a token request's id, the token value and its params.
 */
package com.garrobex.ids;

public interface IGetTokenCallback {
    void call(int requestId, String token, TokenParam[] params);
}
