/*
 * Receives a finished challenge's request id and the level it reached.
 */
package com.garrobex.ids;

public interface IChallengeCallback {
    void call(int requestId, int level);
}
