/*
 * Holds the bridge so the prompt call can be deferred; running it calls showLoginPrompt on the
 * bridge's activity.
 */
package com.garrobex.blend;

/**
 * Shows the login prompt; WebViewBridge.showLoginPrompt posts it to the UI thread.
 */
class ShowLoginPromptRunnable implements Runnable {
    final WebViewBridge bridge;

    ShowLoginPromptRunnable(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.activity.showLoginPrompt();
    }
}
