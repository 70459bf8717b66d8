/*
 * Names the five states a session can be in, from Opening to Closed.
 */
package com.garrobex.blend.events;

enum SessionState {
    Opening, Opened, Suspended, Closing, Closed
}
