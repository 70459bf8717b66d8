/*
 * Sends queued CCL messages as text frames over a WebSocket to a local broker endpoint. start
 * opens the connection and waits for onOpen to set connection. flush then drains an EventQueue
 * through it, and stop closes the connection and the factory. onClose clears connection, so
 * isConnected reports whether the socket has opened and not yet closed, and incoming messages are
 * only logged.
 */
package com.garrobex.blend.events;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

import com.garrobex.blend.AuthInfoSource;
import com.garrobex.blend.Logger;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WebSocketSender implements WebSocket.OnTextMessage {
    private static final String TAG = WebSocketSender.class.getSimpleName();

    private AuthInfoSource authSource;
    private WebSocket.Connection connection;
    private WebSocketClientFactory factory;

    public WebSocketSender(AuthInfoSource authSource) {
        this.authSource = authSource;
    }

    @Override
    public void onClose(int code, String reason) {
        // 1000 is the WebSocket normal-closure code; any other code is logged as an error.
        if (code != 1000) {
            Logger.errorFormat(TAG, null, "Connection closed with an unepxected result: %d (%s)",
                    code, (reason == null) ? "unspecified" : reason);
        }
        connection = null;
    }

    @Override
    public void onOpen(WebSocket.Connection connection) {
        this.connection = connection;
    }

    public void flush(EventQueue queue) {
        CclMessage msg = queue.dequeue();
        // Each message leaves the queue before it is sent. If sending throws, including when no
        // connection is open, the loop stops and the failed message goes back to the head, which
        // keeps the order. The queue is then saved.
        while (msg != null) {
            try {
                connection.sendMessage(msg.toString());
                Logger.debugFormat(TAG, null, "CCL event sent: %s", msg.serialize());
                msg = queue.dequeue();
            } catch (Exception ex) {
                Logger.errorFormat(TAG, null, "Failed to send CCL event %s", msg.serialize());
                break;
            }
        }

        if (msg != null) {
            queue.requeue(msg);
        }
        queue.save();
    }

    @Override
    public void onMessage(String data) {
        Logger.warnFormat(TAG, null, "Unexpected message received: \"%s\"", data);
    }

    public boolean start() throws TimeoutException {
        Logger.debug(TAG, "Start connection");
        try {
            // connection is reset so that a value from an earlier run cannot make the check below
            // succeed; only onOpen sets it again.
            connection = null;

            factory = new WebSocketClientFactory();
            factory.start();

            WebSocketClient client = factory.newWebSocketClient();
            // The auth header is set only when getCredential is non-null.
            if (authSource.getCredential() != null) {
                // The credential is sent as a PP2PAuth cookie on the handshake.
                client.getCookies().put("PP2PAuth", authSource.getCredential());
            }

            Logger.debug(TAG, "Openning connection");
            Future connect = client.open(new URI("ws://127.0.0.1:2708/blendcore/diag/broker/logi"), this);
            // Waits up to 3 minutes; a timeout reaches the caller.
            connect.get(3, TimeUnit.MINUTES);

            // The open future completing is not enough; success also requires that onOpen has
            // stored the connection.
            if (connection != null) {
                Logger.debug(TAG, "Connection opened");
                return true;
            }
        } catch (TimeoutException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to open connection");
        }
        return false;
    }

    public void stop() {
        // The factory is stopped and cleared even when closing the connection is skipped, and a
        // failure to stop it is logged, not thrown.
        if ((connection != null) && connection.isOpen()) {
            Logger.debug(TAG, "Stop connection");
            connection.close();
        }

        try {
            if (factory != null) {
                Logger.debug(TAG, "Stop WebSocket factory");
                factory.stop();
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Failed to stop websockfactory", ex);
        } finally {
            factory = null;
        }
    }

    public boolean isConnected() {
        return connection != null;
    }
}
