/*
 * Drives the device side of a pairing exchange over a Jetty WebSocket to a local endpoint.
 * startPairing resets state, connects with an auth cookie, makes a local nonce and sends a
 * "request". The peer then sends its commitment, which is answered with the local nonce, and then
 * its own nonce, which must match that commitment before the verification code goes to the
 * listener. The user answers through onLocalConfirm. The outcome is reported once the socket has
 * closed and the user has accepted, or as soon as either side fails; finished and status carry
 * this state between the socket callbacks and the user calls.
 */
package com.garrobex.blend.pairing;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.pp2p.PP2P;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingSession implements WebSocket.OnTextMessage {

    private static final String TAG = PairingSession.class.getSimpleName();

    /**
     * Sent in every outgoing message and compared with each incoming one; a lower peer value is
     * rejected as deprecated, a higher one as unsupported.
     */
    private final int protocolVersion = 2;

    private WebSocket.Connection connection;
    private WebSocketClientFactory socketFactory;
    private PairingListener listener;

    private String authToken;
    private String localNonce;
    private String remoteNonce;
    /**
     * Set from the first non-empty "commitment" message; later ones are refused while this is
     * non-empty.
     */
    private String remoteCommitment;
    /**
     * Derived from both nonces. Only its first 8 characters reach the listener, and onClose treats
     * a null or empty value as a premature close.
     */
    private String verificationCode;

    /**
     * Set by a close, an abort, a rejection or a local acceptance; of the socket close and the
     * local acceptance, whichever comes second reports the result.
     */
    boolean finished;
    /**
     * ERROR_NONE while pairing is on track; any other value makes onClose report at once and makes
     * acceptLocally do nothing.
     */
    PairingError status;

    public PairingSession(PairingListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a JSON object with the protocol and error fields and turns failures into a status
     * instead of throwing. rejectPairing ignores that status, so the socket is closed whether or
     * not the send worked.
     */
    private PairingError sendErrorMessage(int code) {
        PairingError status = PairingError.ERROR_NONE;
        try {
            JSONObject json = new JSONObject();

            json.put("protocol", protocolVersion);
            json.put("error", code);

            Logger.debug(TAG, String.format("Sending pairing error: %s", json.toString()));
            connection.sendMessage(json.toString());
        } catch (JSONException ex) {
            status = PairingError.ERROR_INTERNAL;
            Logger.errorWithThrowable(TAG, "Failed to construct pairing message", ex);
        } catch (IOException ex) {
            status = PairingError.ERROR_I0;
            Logger.errorWithThrowable(TAG, "Failed to send pairing error", ex);
        }
        return status;
    }

    /**
     * Type and data are added only when both are non-null, so "request" goes out with just the
     * protocol and command fields; JSON or I/O failures become ERROR_INTERNAL or ERROR_I0.
     */
    private PairingError sendPairingData(String command, String type, String data) {
        PairingError status = PairingError.ERROR_NONE;
        try {
            JSONObject json = new JSONObject();

            json.put("protocol", protocolVersion);
            json.put("command", command);
            if (type != null && data != null) {
                json.put("type", type);
                json.put("data", data);
            }

            Logger.debug(TAG, String.format("Sending pairing data: %s", json.toString()));
            connection.sendMessage(json.toString());
        } catch (JSONException ex) {
            status = PairingError.ERROR_INTERNAL;
            Logger.errorWithThrowable(TAG, "Failed to construct pairing message", ex);
        } catch (IOException ex) {
            status = PairingError.ERROR_I0;
            Logger.errorWithThrowable(TAG, "Failed to send pairing data", ex);
        }
        return status;
    }

    /*
     * Signal by the desktop device that it has aborted pairing. No need to 
     * send any reply. Just flag this local object as stopped and close the
     * connection
     */
    private synchronized void onDeviceAborted(PairingError error) {

        Logger.info(TAG, "Pairing aborted by the device: reason=" + error);

        // Once finished, no close is needed; the error is reported directly unless another error
        // was already recorded.
        if (finished) {
            Logger.warn(TAG, "Ignore end request as pairing is already complete");
            if (status == PairingError.ERROR_NONE) {
                status = error;
                listener.onPairingResult(status);
            }
        } else {
            // Status is set before finished, so a later onClose(int, String) reports this error instead
            // of waiting.
            status = error;
            finished = true;
            connection.close();
        }
    }

    private synchronized void rejectPairing(PairingError error, String reason) {

        Logger.error(TAG, "Pairing rejected: reason=" + error + ", message=" + reason);

        if (finished) {
            Logger.warn(TAG, "Ignore abort request as pairing connection is already stopped");
            if (status == PairingError.ERROR_NONE) {
                status = error;
                listener.onPairingResult(status);
            }
        } else {
            // One code serves both the error message and the WebSocket close: ERROR_FORMAT becomes
            // 4101 and ERROR_CLIENT_REJECTED 4200, while any unlisted error, such as ERROR_I0,
            // falls back to 1000.
            int code;
            switch (error) {
                case ERROR_INTERNAL:
                    code = 4000;
                    break;
                case ERROR_DATA:
                    code = 4100;
                    break;
                case ERROR_FORMAT:
                    code = 4101;
                    break;
                case ERROR_UNSUPPORTED_PROTOCOL:
                    code = 4110;
                    break;
                case ERROR_DEPRECATED_PROTOCOL:
                    code = 4111;
                    break;
                case ERROR_CLIENT_REJECTED:
                    code = 4200;
                    break;
                default:
                    code = 1000;
            }

            // Status is set before the error message is sent and before connection.close(code, reason) is called.
            status = error;
            sendErrorMessage(code);
            // finished is set only after the error message goes out, and the socket is closed
            // last, so the resulting onClose finds the stored status and reports it.
            finished = true;
            connection.close(code, reason);
        }
    }

    /**
     * 500 maps to ERROR_SERVER_REJECTED, 501 to ERROR_SERVER_DISALLOWED and anything else to
     * ERROR_SERVER_GENERAL; used for message error fields and for close codes minus 4000.
     */
    private PairingError mapServerError(int error) {
        PairingError status = PairingError.ERROR_SERVER_GENERAL;
        if (error == 500) {
            status = PairingError.ERROR_SERVER_REJECTED;
        } else if (error == 501) {
            status = PairingError.ERROR_SERVER_DISALLOWED;
        }
        return status;
    }

    @Override
    public synchronized void onClose(int code, String message) {

        Logger.info(TAG, "Pairing ended: code=" + code + ", msg=" + message);

        // A close counts as normal only with code 1000 and an existing verification code; for
        // example 4501 becomes ERROR_SERVER_DISALLOWED and 1006 becomes ERROR_DISCONNECTED.
        if (status == PairingError.ERROR_NONE) {
            if (code != 1000
                    || verificationCode == null || verificationCode.isEmpty()) {
                Logger.error(TAG, "WebSocket is closed abnormally or prematurely by the device");
                // Close codes 4000-4999 carry a server error code offset by 4000
                if (4000 <= code && code < 5000) {
                    status = mapServerError(code - 4000);
                } else {
                    status = PairingError.ERROR_DISCONNECTED;
                }
            }
        }

        // A clean close before the user accepts only sets finished and leaves the report to
        // acceptLocally; a clean close after acceptance reports ERROR_NONE here.
        if (status != PairingError.ERROR_NONE
                || finished) {
            listener.onPairingResult(status);
        } else {
            Logger.info(TAG, "Wait for local confirmation of pairing code");
        }
        // Set on every close, so a later onDeviceAborted or rejectPairing takes its
        // already-finished branch.
        finished = true;
    }

    @Override
    public void onOpen(WebSocket.Connection connection) {
        // Called while startPairing waits on the open future; startPairing then checks this field
        // to learn whether the open worked.
        this.connection = connection;
    }

    /**
     * Recomputes the commitment from the remote nonce alone and compares it case-insensitively
     * with the stored one; only on a match is the verification code derived from both nonces.
     */
    private PairingError verifyCommitment() {
        PairingError status = PairingError.ERROR_NONE;

        PP2P pp2p = BlendApplication.getInstance().getPp2p();
        // Verify previously received commitment Cb
        String expectedCommitment = pp2p.computePairingValue(null, remoteNonce);

        if (remoteCommitment != null && remoteCommitment.equalsIgnoreCase(expectedCommitment)) {
            // Commitment is ok, compute verification value Va
            verificationCode = pp2p.computePairingValue(localNonce, remoteNonce);
            // A null value or one shorter than 8 characters gives ERROR_INTERNAL; otherwise the
            // listener gets only the first 8 characters, even of a longer value.
            if (verificationCode != null && verificationCode.length() >= 8) {
                listener.onVerificationCode(verificationCode.substring(0, 8));
            } else {
                status = PairingError.ERROR_INTERNAL;
                Logger.error(TAG, "Invalid computed Va value");
            }
        } else {
            status = PairingError.ERROR_DATA;
            Logger.error(TAG, "Mismatch commitment. Expect:'" + expectedCommitment + "', received:'" + remoteCommitment + "'");
        }

        return status;
    }

    /**
     * Accepts exactly one commitment and then exactly one nonce, in that order; anything out of
     * order, repeated, empty or of an unknown type keeps the default ERROR_DATA, which makes
     * onMessage reject pairing.
     */
    private PairingError handleReceivedData(String type, String data) {
        PairingError status = PairingError.ERROR_DATA;
        if (data.isEmpty()) {
            Logger.error(TAG, "Bad pairing data received: type=" + type + ", value=" + data);
        } else {
            if ("commitment".equals(type)) {
                // Only the first commitment is stored, and the status of sending the local nonce
                // in reply becomes the result, so a failed send also rejects pairing.
                if (remoteCommitment == null || remoteCommitment.isEmpty()) {
                    // Receive of commitment Cb
                    remoteCommitment = data;
                    // Send Na
                    status = sendPairingData("exchange", "nonce", localNonce);
                } else {
                    Logger.error(TAG, "Cb rejected: Cb has already been received");
                }
            } else if ("nonce".equals(type)) {
                // A commitment must already be stored and no nonce yet; the nonce must be hex and
                // exactly as long as the local one, so with a 32-character local nonce a
                // 31-character value is refused.
                if ((remoteCommitment != null && !remoteCommitment.isEmpty())
                        && (remoteNonce == null || remoteNonce.isEmpty())) {
                    // Receive of Nb
                    if (data.length() == localNonce.length() && Pattern.matches("^[0-9a-fA-F]+$", data)) {
                        remoteNonce = data;
                        // Compute Va
                        status = verifyCommitment();
                    } else {
                        Logger.error(TAG, "Invalid Nb received: " + data);
                    }
                } else {
                    Logger.error(TAG, "Nb rejected: either Cb hasn't or Nb has been received");
                }
            } else {
                Logger.error(TAG, "Unsupported data type: " + type);
            }
        }
        return status;
    }

    @Override
    public void onMessage(String message) {
        try {
            Logger.debug(TAG, String.format("Receiving pairing data: %s", message));
            JSONObject json = new JSONObject(message);

            // Handle protocol version
            int protocol = json.optInt("protocol");
            // The protocol check comes first; a missing field reads as 0 and is rejected as
            // deprecated, so every accepted message must carry protocol 2.
            if (protocol != protocolVersion) {
                PairingError error;
                if (protocol < protocolVersion) {
                    error = PairingError.ERROR_DEPRECATED_PROTOCOL;
                } else {
                    error = PairingError.ERROR_UNSUPPORTED_PROTOCOL;
                }
                rejectPairing(error, "Unsupported device protocol " + protocol);
                return;
            }

            // Handle error messages
            int code = json.optInt("error");
            // A non-zero error field aborts without sending a reply; for example, error 500 ends
            // as ERROR_SERVER_REJECTED.
            if (code != 0) {
                Logger.error(TAG, "Device error received: " + code);
                onDeviceAborted(mapServerError(code));
                return;
            }

            // Handle command messages
            String command = json.optString("command");
            // Only "exchange" is accepted from the peer; any other or missing command rejects
            // pairing with ERROR_DATA.
            if ("exchange".equals(command)) {
                String type = json.optString("type");
                String data = json.optString("data");
                PairingError status = handleReceivedData(type, data);
                if (status != PairingError.ERROR_NONE) {
                    rejectPairing(status, "Failed to exchange pairing data");
                }
                return;
            } else {
                rejectPairing(PairingError.ERROR_DATA, "Device data is missing command");
                return;
            }

        } catch (JSONException ex) {
            // Unparseable text is treated as a peer abort rather than a rejection, so no error
            // message is sent back before the close.
            Logger.error(TAG, "Failed to parse pairing data: \"" + message + "\"");
            // A "pairfail" message means the device uses a deprecated protocol
            if (message != null && message.startsWith("pairfail")) {
                onDeviceAborted(PairingError.ERROR_DEPRECATED_PROTOCOL);
            } else {
                onDeviceAborted(PairingError.ERROR_FORMAT);
            }
        }
    }

    /**
     * Does nothing once an error is recorded; otherwise it marks the pairing accepted in PP2P,
     * then reports ERROR_NONE if the socket already closed cleanly.
     */
    private synchronized void acceptLocally() {

        Logger.info(TAG, "Pairing accepted locally");

        if (status == PairingError.ERROR_NONE) {

            /*
             * Remotely accept pairing in case the user has accepted the pairing
             * code. But pairing isn't complete. We need to wait for the other
             * side to confirm, or the other side has aborted the pairing
             */
            BlendApplication.getInstance().getPp2p().acceptPairing(true);

            /*
             * If the connection has already ended, report the result now;
             * otherwise wait for the device to confirm.
             */
            if (finished) {
                listener.onPairingResult(status);
            } else {
                finished = true;
                Logger.info(TAG, "Wait for remote confirmation of pairing code");
            }
        } else {
            Logger.debug(TAG, "Ignore local pairing acceptance as pairing has been aborted");
        }
    }

    /**
     * Acceptance may still wait for the socket to close, while refusal sends close code 4200 with
     * ERROR_CLIENT_REJECTED.
     */
    public void onLocalConfirm(boolean accepted) {
        if (accepted) {
            acceptLocally();
        } else {
            rejectPairing(PairingError.ERROR_CLIENT_REJECTED, "User rejected pairing code");
        }
    }

    public PairingError getStatus() {
        return status;
    }

    /**
     * Safe to call repeatedly; socketFactory is nulled even if stop() throws.
     */
    public void stopConnection() {
        Logger.debug(TAG, "Stop pairing connection");

        // Close web socket client
        if (connection != null && connection.isOpen()) {
            connection.close();
        }

        try {
            // Close web socket client factory
            if (socketFactory != null) {
                socketFactory.stop();
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Failed to stop websockfactory", ex);
        } finally {
            // Get rid of web socket factory
            socketFactory = null;
        }
    }

    /**
     * Blocks for up to 3 minutes while the socket opens, and a TimeoutException propagates to the
     * caller. Returns true only when the connection arrived and "request" was sent. If the factory
     * fails to start, it returns false with status still ERROR_NONE.
     */
    public boolean startPairing(String authToken) throws TimeoutException {

        Logger.debug(TAG, "Start pairing connection");

        // Per-session fields are reset first, so the nonces, commitment and status of a previous
        // exchange do not carry into the new one.
        localNonce = null;
        remoteNonce = null;
        remoteCommitment = null;
        verificationCode = null;
        connection = null;
        finished = false;
        status = PairingError.ERROR_NONE;

        socketFactory = new WebSocketClientFactory();
        try {
            socketFactory.start();
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Unable to start WebSocketClientFactory", ex);
            return false;
        }

        this.authToken = authToken;
        WebSocketClient client = socketFactory.newWebSocketClient();
        client.getCookies().put("PP2PAuth", this.authToken);

        boolean result = false;
        try {
            Logger.debug(TAG, "Openning pairing connection");

            client.open(new URI("ws://127.0.0.1:2709/pairing/pair"), this)
                    .get(3L, TimeUnit.MINUTES);

            if (connection != null) {
                Logger.debug(TAG, "Pairing connection opened");

                PP2P pp2p = BlendApplication.getInstance().getPp2p();
                // Acceptance is cleared before the new nonce is made; acceptLocally sets it to
                // true later.
                pp2p.acceptPairing(false);

                // Generate and store Na
                localNonce = pp2p.generatePairingNonce();

                // Send pairing request
                if (sendPairingData("request", null, null) == PairingError.ERROR_NONE) {
                    result = true;
                }
                return result;
            }

        } catch (IOException ex) {
            Logger.errorWithThrowable(TAG, ex.getLocalizedMessage(), ex);
        } catch (ExecutionException ex) {
            Logger.errorWithThrowable(TAG, ex.getLocalizedMessage(), ex);
        } catch (InterruptedException ex) {
            Logger.errorWithThrowable(TAG, ex.getLocalizedMessage(), ex);
        } catch (URISyntaxException ex) {
            Logger.errorWithThrowable(TAG, ex.getLocalizedMessage(), ex);
        }

        Logger.debug(TAG, "Failed to open pairing connection");
        // Reached when the open threw or onOpen never stored a connection; both cases are recorded
        // as ERROR_I0.
        status = PairingError.ERROR_I0;
        return result;
    }

}
