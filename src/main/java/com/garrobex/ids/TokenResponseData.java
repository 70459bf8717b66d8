/*
 * Mutable holder for an error code, a token value and its params.
 */
package com.garrobex.ids;

public class TokenResponseData {
    public int errorCode;
    public String token;
    public TokenParam[] params;
}
