package com.garrobex.blend;

/**
 * Shows the login prompt; WebViewBridge.showProgress posts it to the UI thread.
 */
class WebViewReloadTask implements Runnable {
    final WebViewBridge bridge;

    WebViewReloadTask(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.activity.showLoginPrompt();
    }
}
