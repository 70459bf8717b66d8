/*
 * Forwards connection callbacks to the web view activity. Exit disconnects, and the dashboard URL
 * is a fixed loopback address. The current URL and the file manager's back action go through the
 * web view, and the login prompt runs on the UI thread.
 */
package com.garrobex.blend;

import android.content.Intent;

/**
 * Maps each ConnectionCallbacks method onto actions on the hosting WebViewActivity.
 */
class WebViewBridge implements ConnectionCallbacks {
    final WebViewActivity activity;

    WebViewBridge(final WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void exit() {
        Logger.info(WebViewActivity.logTag, "Exit app invoked.");
        activity.disconnect();
    }

    @Override
    public void cancelExit() {
        // finishActivity(0) finishes an activity this one started with request code 0, not this
        // activity itself.
        activity.finishActivity(0);
    }

    @Override
    public void loadDashboard() {
        // Reloads the loopback blendcore page, port 2708, returned by getDashboardUrl().
        activity.loadUrl(getDashboardUrl());
    }

    @Override
    public String getDashboardUrl() {
        return "http://127.0.0.1:2708/blendcore";
    }

    @Override
    public String getCurrentUrl() {
        // WebView.getUrl returns null when no page has been loaded.
        return activity.webView.getUrl();
    }

    @Override
    public void fileManagerBack() {
        // Calls the page's own back handler through JavaScript; the null callback discards any
        // result.
        activity.webView.evaluateJavascript("window.androidFileManager.goback();", null);
    }

    @Override
    public void showLoginPrompt() {
        // runOnUiThread runs the prompt at once if already on the UI thread, otherwise it posts it
        // there; the runnable is given this bridge.
        activity.runOnUiThread(new ShowLoginPromptRunnable(this));
    }

    @Override
    public void showErrorReport() {
        Intent errorReportIntent = new Intent(activity, ErrorReportActivity.class);
        errorReportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(errorReportIntent);
    }
}
