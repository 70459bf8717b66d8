/*
 * Receives a finished manage-identity request's id and its resulting level.
 */
package com.garrobex.ids;

public interface IManageIdentityCallback {
    void call(int requestId, int level);
}
