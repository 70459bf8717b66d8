/*
 * Exposes notification, page, lifecycle and file-transfer actions to the page's JavaScript. Each
 * method checks the passed int against BridgeRequestToken before forwarding to one collaborator. A
 * call with a wrong token is dropped silently, and getTransferStatus returns null for it. Token,
 * push and connection calls go to the NotificationsClient, UI calls to the ConnectionCallbacks,
 * start and stop to the LifecycleListener, and transfer calls to the WebFileManager.
 * @JavascriptInterface methods are invoked on a WebView background thread, not the UI thread, so
 * every collaborator receives these calls off the main thread.
 */
package com.garrobex.blend;

import android.webkit.JavascriptInterface;

import com.garrobex.blend.device.DeviceAuthInfo;
import com.garrobex.blend.e.BridgeRequestToken;
import com.garrobex.blend.filemanager.WebFileManager;
import com.garrobex.blend.notifications.NotificationsClient;

/**
 * The BlendNative interface of the page. Every call carries the bridge token the page got from
 * its prompt, and does nothing unless the token matches.
 */
public class BlendWebAppClient {

    private final NotificationsClient notificationManager;
    private final ConnectionCallbacks pageActions;
    private final LifecycleListener keyboardController;
    private final BridgeRequestToken requestToken;
    private final WebFileManager fileManager;

    public BlendWebAppClient(NotificationsClient notificationManager, ConnectionCallbacks pageActions,
            LifecycleListener keyboardController, BridgeRequestToken requestToken, WebFileManager fileManager,
            DeviceAuthInfo authInfo, int authTtl, WebViewActivity activity) {
        this.notificationManager = notificationManager;
        this.pageActions = pageActions;
        this.keyboardController = keyboardController;
        this.requestToken = requestToken;
        this.fileManager = fileManager;
    }

    @JavascriptInterface
    public void clearPersonalToken(int token) {
        if (requestToken.matchesToken(token)) notificationManager.clearPersonalToken();
    }

    @JavascriptInterface
    public void renewPersonalToken(int token) {
        // The personal and enterprise renewals differ only in which NotificationsClient method is
        // called; both receive pageActions.
        if (requestToken.matchesToken(token)) notificationManager.renewPersonalToken(pageActions);
    }

    @JavascriptInterface
    public void renewEnterpriseToken(int token) {
        if (requestToken.matchesToken(token)) notificationManager.renewEnterpriseToken(pageActions);
    }

    @JavascriptInterface
    public void sendToken(int token, String url) {
        if (requestToken.matchesToken(token)) notificationManager.sendToken(url);
    }

    @JavascriptInterface
    public void disconnect(int token) {
        if (requestToken.matchesToken(token)) notificationManager.disconnect();
    }

    @JavascriptInterface
    public void reset(int token) {
        if (requestToken.matchesToken(token)) notificationManager.reset();
    }

    @JavascriptInterface
    public void showProgress(int token) {
        // The page's showProgress call opens the login prompt through pageActions.
        if (requestToken.matchesToken(token)) pageActions.showLoginPrompt();
    }

    @JavascriptInterface
    public void hideProgress(int token) {
        // The page's hideProgress call opens the error report through pageActions.
        if (requestToken.matchesToken(token)) pageActions.showErrorReport();
    }

    @JavascriptInterface
    public void start(int token) {
        if (requestToken.matchesToken(token)) keyboardController.start();
    }

    @JavascriptInterface
    public void stop(int token) {
        if (requestToken.matchesToken(token)) keyboardController.stop();
    }

    @JavascriptInterface
    public void displayFilePicker(int token, String path) {
        if (requestToken.matchesToken(token)) fileManager.displayFilePicker(path);
    }

    @JavascriptInterface
    public String getTransferStatus(int token) {
        // A rejected token returns null here, and the page gets no other sign of the mismatch.
        return requestToken.matchesToken(token) ? fileManager.getTransferStatus() : null;
    }

    @JavascriptInterface
    public void nativeTransferControl(int token, String command, int transId, String clientData) {
        // command, transId and clientData are forwarded unchanged; the token is the only argument
        // checked.
        if (requestToken.matchesToken(token)) fileManager.nativeTransferControl(command, transId, clientData);
    }

    @JavascriptInterface
    public void requestNativeFileTransfer(int token, String params) {
        if (requestToken.matchesToken(token)) fileManager.requestNativeFileTransfer(params);
    }
}
