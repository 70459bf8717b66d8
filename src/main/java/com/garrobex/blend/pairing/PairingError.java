/*
 * Outcomes of a pairing. PairingResultReceiver compares a broadcast error code with ERROR_NONE's
 * ordinal, so the order of the constants matters.
 */
package com.garrobex.blend.pairing;

public enum PairingError {
    ERROR_NONE,
    ERROR_I0,
    ERROR_FORMAT,
    ERROR_DATA,
    ERROR_UNSUPPORTED_PROTOCOL,
    ERROR_DEPRECATED_PROTOCOL,
    ERROR_CLIENT_REJECTED,
    ERROR_SERVER_REJECTED,
    ERROR_SERVER_DISALLOWED,
    ERROR_SERVER_GENERAL,
    ERROR_DISCONNECTED,
    ERROR_INTERNAL
}
