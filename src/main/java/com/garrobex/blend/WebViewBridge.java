package com.garrobex.blend;

import android.content.Intent;

/**
 * Maps each ConnectionCallbacks method onto actions on the hosting WebViewActivity; the method
 * names do not describe what each one does.
 */
class WebViewBridge implements ConnectionCallbacks {
    final WebViewActivity activity;

    WebViewBridge(final WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void connect() {
        // Logs an exit and disconnects the activity.
        Logger.info(WebViewActivity.logTag, "Exit app invoked.");
        activity.disconnect();
    }

    @Override
    public void cancel() {
        activity.finishActivity(0);
    }

    @Override
    public void retry() {
        // Retry reloads the loopback blendcore page, port 2708, returned by getDeviceName().
        activity.loadUrl(getDeviceName());
    }

    @Override
    public String getDeviceName() {
        return "http://127.0.0.1:2708/blendcore";
    }

    @Override
    public String getDeviceAddress() {
        return activity.webView.getUrl();
    }

    @Override
    public void clearCredentials() {
        // Relies on the loaded page exposing window.androidFileManager; the script's result is not
        // read.
        activity.webView.evaluateJavascript("window.androidFileManager.goback();", null);
    }

    @Override
    public void showProgress() {
        // Goes through runOnUiThread so the login prompt is shown on the UI thread.
        activity.runOnUiThread(new WebViewReloadTask(this));
    }

    @Override
    public void hideProgress() {
        Intent errorReportIntent = new Intent(activity, ErrorReportActivity.class);
        // The activity context is used, yet a new task is still requested for the error report
        // screen.
        errorReportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(errorReportIntent);
    }
}
