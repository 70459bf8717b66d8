/*
 * Handles a WebView's page events: console output goes to the Blend logger, pages that open
 * windows get a fresh WebView, and window.prompt calls are answered by the BridgeRequestToken
 * given to the constructor. Prompt answers come only from that token object.
 */
package com.garrobex.blend;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.blend.e.BridgeRequestToken;

public class WebViewChromeClient extends WebChromeClient {

    Context context;
    /**
     * Log lines use WebViewActivity's simple name as their tag.
     */
    static final String logTag = WebViewActivity.class.getSimpleName();

    private BridgeRequestToken requestToken;

    public WebViewChromeClient(Context activity, BridgeRequestToken requestToken) {

        context = activity;
        this.requestToken = requestToken;
    }

    // Add support for console messages in HTML pages.
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        // ERROR, WARNING, LOG and TIP map to error, warn, info and verbose; any other level logs
        // as debug.
        Logger.log(
                level == ConsoleMessage.MessageLevel.ERROR ? Log.ERROR :
                        level == ConsoleMessage.MessageLevel.WARNING ? Log.WARN :
                                level == ConsoleMessage.MessageLevel.LOG ? Log.INFO :
                                        level == ConsoleMessage.MessageLevel.TIP ? Log.VERBOSE : Log.DEBUG,
                logTag, null,
                "Console: %s:%d - %s",
                consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
        return true;
    }

    /**
     * Creates a new WebView to host a window opened by the page.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new NewWindowWebViewClient(this));
        // The new WebView goes back through the transport in resultMsg, and sending the message
        // lets the opening WebView attach it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Add support for window.prompt. Handles Javascript calls from wrapper and
     * redirects it to call handler.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

        boolean requestResult;
        // -1 returns false, leaving the prompt to the WebView's default handling. -2 confirms the
        // string -1. Any other value, e.g. 5, is confirmed as its text, "5".
        int returnValue = requestToken.getBridgeToken(url, defaultValue);

        if (returnValue == -1) {
            requestResult = false;
        } else {
            requestResult = true;
            if (returnValue == -2) {
                result.confirm("-1");
            } else {
                result.confirm("" + returnValue);
            }
        }
        return requestResult;
    }
}
