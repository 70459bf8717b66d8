/*
 * Sends every URL the detached WebView would load to an ACTION_VIEW intent started from the
 * owner's context.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of the detached WebView made for a window the page opens: its URL opens outside the app.
 */
class NewWindowWebViewClient extends WebViewClient {

    final WebViewChromeClient owner;

    NewWindowWebViewClient(WebViewChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        owner.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Returning true tells the WebView not to load the URL itself.
        return true;
    }
}
