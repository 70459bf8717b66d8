/*
 * Drives the activity's WebView: it times page loads, shows a loading indicator only for loads
 * lasting past delayMs, keeps navigation on the local blendcore server, and fetches two chooser
 * scripts itself so they carry the activity's auth header, extra headers and Authi cookies. Page
 * start and finish pair up through the shared loading flag and the posted Show/HideLoadingRunnable
 * tasks. Finishing about:blank while pendingReconnect is set, or an error on about:blank, ends the
 * activity.
 */
package com.garrobex.blend;

import android.graphics.Bitmap;
import android.net.MailTo;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.blend.filemanager.OpenFileService;
import com.garrobex.blend.util.StringEscape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

class BlendWebViewClient extends WebViewClient {

  final WebViewActivity activity;
  /**
   * Delay in milliseconds, used both before showing the indicator and before hiding it.
   */
  final int delayMs = 2000;
  /**
   * Set in onPageStarted and cleared in onPageFinished; ShowLoadingRunnable reads it when it runs.
   */
  boolean loading = false;
  View loadingIndicator;

  BlendWebViewClient(WebViewActivity activity) {
    this.activity = activity;
    // Looked up once here, so the activity's content view must already contain this view when the
    // client is created.
    loadingIndicator = this.activity.findViewById(R.id.webview_loading_indicator);
  }

  /**
   * Runs a script in the page that calls externalMailtoClicked(to, cc, subject) only if the page
   * defines it; the mailto URL itself is never loaded.
   */
  private void handleMailto(WebView view, String url) {
    MailTo mailTo = MailTo.parse(url);
    String subject = mailTo.getSubject();
    String recipients = mailTo.getTo();
    String cc = mailTo.getCc();

    // Escape & delegate raising of external mailto URL
    StringBuilder mailtoFn = new StringBuilder();
    mailtoFn.append(
      "if (sapphire.hubApplication.externalMailtoClicked !== undefined) { \n"); //$NON-NLS-1$
    mailtoFn.append("sapphire.hubApplication.externalMailtoClicked("); //$NON-NLS-1$
    StringEscape.appendQuoted(mailtoFn, recipients);
    mailtoFn.append(","); //$NON-NLS-1$
    StringEscape.appendQuoted(mailtoFn, cc);
    mailtoFn.append(","); //$NON-NLS-1$
    StringEscape.appendQuoted(mailtoFn, subject);
    mailtoFn.append(");").append("\n }"); //$NON-NLS-1$ //$NON-NLS-2$

    view.evaluateJavascript(mailtoFn.toString(), null);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    Logger.debug(WebViewActivity.logTag,
      String.format("Page loaded: %s", url));
    // Debug builds only: logs a console error when the PP2PAuth cookie name is visible to page
    // script.
    if (!BuildConfigHelper.isRelease()) {
      view.evaluateJavascript(String.format(Locale.US,
        "try { if (document.cookie.search('%1$s')>=0) console.error('Security alert: auth cookie leaks (%1$s)'); } catch(e) {}",
        "PP2PAuth"), null);
    }

    loading = false;
    // If the indicator was shown, it stays for delayMs more; a load shorter than delayMs never
    // shows it, because ShowLoadingRunnable then sees loading as false.
    if (loadingIndicator.getVisibility() == View.VISIBLE) {
      activity.webView.postDelayed(new HideLoadingRunnable(this), delayMs);
    }

    // Only pages under the local blendcore prefix stop the page timer started in onPageStarted and
    // notify notificationManager.
    if (url.startsWith("http://127.0.0.1:2708/blendcore")) {
      activity.sessionStore.stopPageTimer(url);
      activity.notificationManager.pageLoaded(view, url, activity.credential);
    } else if (url.equals("about:blank") && activity.pendingReconnect) {
      Logger.debug(WebViewActivity.logTag,
        "WebView stopped. Finishing activity");
      activity.webView.post(new FinishActivityRunnable(this));
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Logger.debug(WebViewActivity.logTag,
      String.format("Loading page: %s", url));
    activity.sessionStore.startPageTimer(url);

    loading = true;
    // Every start posts a show task; the task checks loading when it runs, so a load that has
    // already finished leaves the indicator hidden.
    activity.webView.postDelayed(new ShowLoadingRunnable(this), delayMs);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
    String failingUrl) {

    Logger.warn(
      WebViewActivity.logTag, String.format(
        "WebView error received (%d). Url: %s. Msg: %s", errorCode, failingUrl, description));

    // A failing about:blank finishes the activity. ERROR_CONNECT opens the disconnect screen;
    // other errors are only logged.
    if (failingUrl.equals("about:blank")) {
      activity.finish();
    } else if (errorCode == ERROR_CONNECT) {
      activity.launchDisconnectScreen();
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    // Only these two scripts are fetched here; every other request goes to the default handling at
    // the end.
    if (url.endsWith("region.chooser.js") || url.endsWith("locale.chooser.js")) { //$NON-NLS-1$
      Logger.debug(WebViewActivity.logTag, "Loading resource: " + url);
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setUseCaches(true);
        // Set the header
        connection.setRequestProperty("PP2PAuth", activity.credential);

        for (Map.Entry<String, String> entry : activity.extraHeaders.entrySet()) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        String personalToken = activity.notificationManager.getPersonalToken();
        String enterpriseToken = activity.notificationManager.getEnterpriseToken();


        StringBuilder stringBuilder = new StringBuilder();
        if (enterpriseToken != null && enterpriseToken.length() > 0) {
          // Example: enterprise token e1 and personal token p1 give the cookie header Authi_E=e1;
          // Authi_P=p1. An empty enterprise token leaves only Authi_P.
          stringBuilder.append("Authi_E").append("=").append(enterpriseToken).append("; ");
        }
        stringBuilder.append("Authi_P").append("=").append(personalToken);
        connection.setRequestProperty("Cookie", stringBuilder.toString());

        final int status = connection.getResponseCode();
        // Returning null lets the WebView load the resource itself, without these headers.
        if (status != HttpURLConnection.HTTP_OK) {
          Logger.error(WebViewActivity.logTag, "Failed to intercept request: " + status + " " + connection.getResponseMessage()); //$NON-NLS-1$
          return null;
        }

        // The whole body is copied into memory before the finally block disconnects, so the
        // returned stream does not depend on the connection.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Utils.copyStream(connection.getInputStream(), baos);
        return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), new ByteArrayInputStream(baos.toByteArray()));
      } catch (UnsupportedEncodingException ex) {
        Logger.errorWithThrowable(WebViewActivity.logTag, "Encoding error: " +  ex.getLocalizedMessage(), ex);
        return super.shouldInterceptRequest(view, url);
      } catch (MalformedURLException ex) {
        Logger.errorWithThrowable(WebViewActivity.logTag, "URL error: " +  ex.getLocalizedMessage(), ex);
        return super.shouldInterceptRequest(view, url);
      } catch (IOException ex) {
        Logger.errorWithThrowable(WebViewActivity.logTag, "I/O error: " +  ex.getLocalizedMessage(), ex);
        return super.shouldInterceptRequest(view, url);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    return super.shouldInterceptRequest(view, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {

    boolean overrideLoading = false;

    // Returning false lets the WebView load the URL, which happens only for the local blendcore
    // prefix without ?download=1. Download links start OpenFileService instead, and every other
    // URL, including mailto, is kept out of the WebView.
    if (url.startsWith("http://127.0.0.1:2708/blendcore")) {
      if (url.endsWith("?download=1")) {

        OpenFileService.startDownload(
          url, activity.notificationManager.getPersonalToken(),
          activity.notificationManager.getEnterpriseToken(),
          activity.credential, activity);
        overrideLoading = true;
      }
    } else {
      // mailto support
      if (MailTo.isMailTo(url)) {
        handleMailto(view, url);
      }
      overrideLoading = true;
    }

    return overrideLoading;
  }
}
