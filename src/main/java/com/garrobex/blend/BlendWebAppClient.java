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
    private final ConnectionCallbacks loginCallback;
    private final LifecycleListener disconnectCallback;
    private final BridgeRequestToken progressTracker;
    private final WebFileManager fileManager;

    public BlendWebAppClient(NotificationsClient notificationManager, ConnectionCallbacks loginCallback,
            LifecycleListener disconnectCallback, BridgeRequestToken progressTracker, WebFileManager fileManager,
            DeviceAuthInfo authInfo, int authTtl, WebViewActivity activity) {
        this.notificationManager = notificationManager;
        this.loginCallback = loginCallback;
        this.disconnectCallback = disconnectCallback;
        this.progressTracker = progressTracker;
        this.fileManager = fileManager;
    }

    @JavascriptInterface
    public void clearPersonalToken(int token) {
        if (progressTracker.matchesToken(token)) notificationManager.clearPersonalToken();
    }

    @JavascriptInterface
    public void renewPersonalToken(int token) {
        if (progressTracker.matchesToken(token)) notificationManager.renewPersonalToken(loginCallback);
    }

    @JavascriptInterface
    public void renewEnterpriseToken(int token) {
        if (progressTracker.matchesToken(token)) notificationManager.renewEnterpriseToken(loginCallback);
    }

    @JavascriptInterface
    public void sendToken(int token, String url) {
        if (progressTracker.matchesToken(token)) notificationManager.sendToken(url);
    }

    @JavascriptInterface
    public void disconnect(int token) {
        if (progressTracker.matchesToken(token)) notificationManager.disconnect();
    }

    @JavascriptInterface
    public void reset(int token) {
        if (progressTracker.matchesToken(token)) notificationManager.reset();
    }

    @JavascriptInterface
    public void showProgress(int token) {
        if (progressTracker.matchesToken(token)) loginCallback.showLoginPrompt();
    }

    @JavascriptInterface
    public void hideProgress(int token) {
        if (progressTracker.matchesToken(token)) loginCallback.showErrorReport();
    }

    @JavascriptInterface
    public void start(int token) {
        if (progressTracker.matchesToken(token)) disconnectCallback.start();
    }

    @JavascriptInterface
    public void stop(int token) {
        if (progressTracker.matchesToken(token)) disconnectCallback.stop();
    }

    @JavascriptInterface
    public void displayFilePicker(int token, String path) {
        if (progressTracker.matchesToken(token)) fileManager.displayFilePicker(path);
    }

    @JavascriptInterface
    public String getTransferStatus(int token) {
        return progressTracker.matchesToken(token) ? fileManager.getTransferStatus() : null;
    }

    @JavascriptInterface
    public void nativeTransferControl(int token, String command, int transId, String clientData) {
        if (progressTracker.matchesToken(token)) fileManager.nativeTransferControl(command, transId, clientData);
    }

    @JavascriptInterface
    public void requestNativeFileTransfer(int token, String params) {
        if (progressTracker.matchesToken(token)) fileManager.requestNativeFileTransfer(params);
    }
}
