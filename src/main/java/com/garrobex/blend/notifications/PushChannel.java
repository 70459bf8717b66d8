/*
 * Holds the websocket link to the local push broker and the personal, enterprise and auth tokens
 * used on it. Connecting, token sends, retries and closing run as tasks on a single-thread
 * executor, so they execute one at a time in the order queued. Incoming text messages go straight
 * to NotificationParser. Opening queues a ListenerRegistrar, and closing notifies the owning
 * NotificationsClient. The auth token travels as the PP2PAuth cookie on the connect request, and
 * the other two travel as "name:value" text messages.
 */
package com.garrobex.blend.notifications;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

import com.garrobex.blend.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PushChannel implements WebSocket.OnTextMessage {
    static final String TAG = PushChannel.class.getSimpleName();
    private String authToken;
    WebSocketClientFactory clientFactory;
    WebSocket.Connection connection;
    /**
     * This single worker thread runs every queued task in order, so a connect queued before a
     * token send runs first.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Both tokens start as empty strings, and the setters below ignore null. isConnected treats an
     * empty personal token as not connected.
     */
    String personalToken = "";
    String enterpriseToken = "";
    private NotificationParser parser;
    private NotificationsClient owner;

    public PushChannel(NotificationsClient client) {
        this.parser = new NotificationParser(client);
        this.owner = client;
    }

    /**
     * The send runs on the executor, not on the caller's thread.
     */
    private void sendTokens(String tokenName, String tokenValue) {
        this.executor.execute(new NotificationSendTask(this, tokenName, tokenValue));
    }

    /**
     * Sends both stored tokens as "name:value" lines, for example "personal-token:abc". When there
     * is no connection, or when isOpen() is false, nothing is sent and a warning is logged.
     */
    void refreshTokens(WebSocket.Connection connection) {
        if (connection == null) {
            Logger.warn(TAG, "Can't refresh toknes: no connection established.");
        } else if (connection.isOpen()) {
            try {
                connection.sendMessage("personal-token:" + this.personalToken);
                connection.sendMessage("enterprise-token:" + this.enterpriseToken);
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "SendMessage error: " + e.getLocalizedMessage(), e);
            }
        } else {
            Logger.warn(TAG, "Can't refresh token values since websocket connection is not open.");
        }
    }

    /**
     * Does nothing when a connection exists and isOpen() returns true. Otherwise a new factory is
     * built on each attempt.
     */
    final void connect() throws TimeoutException {
        boolean connected = this.connection != null && this.connection.isOpen();
        if (!connected) {
            this.clientFactory = new WebSocketClientFactory();
            try {
                this.clientFactory.start();
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Unable to start WebSocketClientFactory", e);
                return;
            }
            WebSocketClient client = this.clientFactory.newWebSocketClient();
            // The auth token sent is whatever startReceivingNotifications last stored, or null if
            // it has never run.
            client.getCookies().put("PP2PAuth", this.authToken);
            try {
                // Waits up to 3 minutes for the handshake. A timeout reaches the caller as
                // TimeoutException, while the other failures are logged and leave connection
                // unchanged.
                this.connection = (WebSocket.Connection) client.open(new URI("ws://127.0.0.1:2708/blendcore/push/broker/pushi"), this).get(3L, TimeUnit.MINUTES);
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, e.getLocalizedMessage(), e);
            } catch (ExecutionException e) {
                Logger.errorWithThrowable(TAG, e.getLocalizedMessage(), e);
            } catch (InterruptedException e) {
                Logger.errorWithThrowable(TAG, e.getLocalizedMessage(), e);
            } catch (URISyntaxException e) {
                Logger.errorWithThrowable(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    String getAuthToken() {
        return this.authToken;
    }

    // Websocket closed.
    @Override
    public void onClose(int code, String message) {
        Logger.info(TAG, "Closing protocol (code=" + code + ", msg=" + message + ")");
        // The owner moves the notifier clearing to the main thread.
        this.owner.onDisconnected();
    }

    // Websocket opened.
    @Override
    public void onOpen(WebSocket.Connection connection) {
        Logger.info(TAG, "WebSocket connection to Notification Service has been established.");
        // Registration runs on the executor, after any task already queued.
        this.executor.execute(new ListenerRegistrar(this, connection));
    }

    // Text message received over the websocket.
    @Override
    public void onMessage(String data) {
        // Each message is parsed as it arrives, without going through the executor.
        this.parser.parseMessage(data);
    }

    /**
     * Rejected only when both tokens are null. A single null token leaves its stored value
     * unchanged, because the setters ignore null. The connect task runs after any task already
     * queued.
     */
    public void startReceivingNotifications(String personalToken, String enterpriseToken, String authToken) {
        if (personalToken == null && enterpriseToken == null) {
            Logger.error(TAG, "startReceivingNotifications: no token values given");
            return;
        }
        this.authToken = authToken;
        setPersonalToken(personalToken);
        setEnterpriseToken(enterpriseToken);
        this.executor.execute(new NotificationConnectTask(this));
    }

    /**
     * Stores an empty personal token and sends it.
     */
    public void clearPersonalToken() {
        setPersonalTokenAndSend("");
    }

    public void setPersonalToken(String personalToken) {
        if (personalToken != null) {
            this.personalToken = personalToken;
        }
    }

    /**
     * Resets the parser's locked count, then stores and sends an empty enterprise token. The
     * socket itself is not closed here.
     */
    public void disconnect() {
        this.parser.resetLockedCount();
        setEnterpriseTokenAndSend("");
    }

    public void setEnterpriseToken(String enterpriseToken) {
        if (enterpriseToken != null) {
            this.enterpriseToken = enterpriseToken;
        }
    }

    /**
     * Queues a retry task. The callers shown store the enterprise token before calling this.
     */
    public void renewEnterpriseToken() {
        this.executor.execute(new NotificationRetryTask(this));
    }

    /**
     * A null token is ignored entirely: nothing is stored and nothing is sent.
     */
    public void setPersonalTokenAndSend(String personalToken) {
        if (personalToken != null) {
            setPersonalToken(personalToken);
            sendTokens("personal-token", personalToken);
        }
    }

    /**
     * Queues a close task on the executor.
     */
    public void reconnect() {
        this.executor.execute(new NotificationCloseTask(this));
    }

    public void setEnterpriseTokenAndSend(String enterpriseToken) {
        if (enterpriseToken != null) {
            setEnterpriseToken(enterpriseToken);
            sendTokens("enterprise-token", enterpriseToken);
        }
    }
}
