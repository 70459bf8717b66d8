package com.garrobex.blend.events;

import com.garrobex.blend.AuthInfoSource;
import com.garrobex.blend.Logger;

import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Sends queued CCL events over a local WebSocket; connection is non-null only while the socket is
 * open.
 */
public class WebSocketSender implements a.a.a.d.j {
    private static final String TAG = WebSocketSender.class.getSimpleName();

    private AuthInfoSource settings;
    private a.a.a.d.e connection;
    private a.a.a.d.o factory;

    public WebSocketSender(AuthInfoSource settings) {
        this.settings = settings;
    }

    @Override
    public void a(int code, String reason) {
        // 1000 is the WebSocket normal-closure code; any other code is logged as an error.
        if (code != 1000) {
            Logger.errorFormat(TAG, null, "Connection closed with an unepxected result: %d (%s)",
                    code, (reason == null) ? "unspecified" : reason);
        }
        connection = null;
    }

    @Override
    public void a(a.a.a.d.e connection) {
        // start checks this field after the connect future returns.
        this.connection = connection;
    }

    public void flush(EventQueue queue) {
        // Drains until the queue is empty or a send throws; the message that failed goes back to
        // the head.
        CclMessage msg = queue.dequeue();
        while (msg != null) {
            try {
                connection.a(msg.toString());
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
        // Saves after every flush, so the file matches the drained queue.
        queue.save();
    }

    @Override
    public void a(String data) {
        Logger.warnFormat(TAG, null, "Unexpected message received: \"%s\"", data);
    }

    public boolean start() {
        Logger.debug(TAG, "Start connection");
        try {
            // Reset so that a connection left from an earlier run cannot make start succeed.
            connection = null;

            factory = new a.a.a.d.o();
            factory.k();

            a.a.a.d.l session = factory.c();
            // The auth header is set only when getVersion is non-null.
            if (settings.getVersion() != null) {
                session.e().put("PP2PAuth", settings.getVersion());
            }

            Logger.debug(TAG, "Openning connection");
            Future connect = session.a(new URI("ws://127.0.0.1:2708/blendcore/diag/broker/logi"), this);
            // Waits up to 3 minutes; a timeout throws, and start returns false.
            connect.get(3, TimeUnit.MINUTES);

            // A completed future is not enough; the open callback must also have set connection.
            if (connection != null) {
                Logger.debug(TAG, "Connection opened");
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to open connection");
        }
        return false;
    }

    public void stop() {
        if ((connection != null) && connection.b()) {
            Logger.debug(TAG, "Stop connection");
            connection.a();
        }

        try {
            if (factory != null) {
                Logger.debug(TAG, "Stop WebSocket factory");
                factory.l();
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Failed to stop websockfactory", ex);
        } finally {
            // Cleared even if stopping failed, so the next start builds a fresh factory.
            factory = null;
        }
    }

    public boolean isConnected() {
        return connection != null;
    }
}
