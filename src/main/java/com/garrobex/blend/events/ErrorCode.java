/*
 * Lists the error kinds events can report, from general and authentication failures through
 * pairing, gateway, device version and tunnel problems. Any use of ordinal() or ordering depends
 * on this declaration order.
 */
package com.garrobex.blend.events;

public enum ErrorCode {
    General,
    PasswordAttemptsExceeded,
    AuthenticationFailed,
    UnexpectedResponseReceived,
    PairingProcessFailed,
    PairingRejected,
    PairingDenied,
    SipUnregistered,
    ServiceNotInstalled,
    ConnectionDisallowed,
    ServiceGatewayTimedout,
    ClientDisallowed,
    DeviceVersionDeprecated,
    DeviceVersionUnsupported,
    TunnelGeneral,
    TunnelDeviceUnavailable,
    TunnelDeviceDeclined,
    TunnelDeviceBusy,
    TunnelDeviceIceFailed,
    TunnelDeviceInviteFailed,
    ServiceNotResponding,
    DevicePolicyDisallowed,
    ServiceDisabled,
}
