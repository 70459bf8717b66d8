/*
 * Decides what the Back key does in the web view, using the dashboard URL and the current URL from
 * ConnectionCallbacks. handleBackPress first checks for the file manager root. Otherwise it
 * classifies the page with pageTypeOf and then loads the dashboard, exits, or shows a confirmation
 * dialog. That dialog's buttons call exit or cancelExit through the two listener classes.
 */
package com.garrobex.blend;

import android.app.AlertDialog;
import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class BackPressHandler {
  private static final String TAG = BackPressHandler.class.getSimpleName();

  private PageType pageTypeOf(String hostname, String url) {
    if (url == null || url.equals("about:blank")) { //$NON-NLS-1$
      return PageType.ABOUTBLANK;
    }

    PageType pageType = PageType.DEFAULT;

    try {
      URL currentUrl = new URL(url);
      if (url.startsWith(hostname)) {
        String path = currentUrl.getPath();
        if (path.isEmpty() || path.equals("/blendcore")) { //$NON-NLS-1$
          pageType = PageType.DASHBOARD;
        } else if (path.equals("/auth/index.html")) {
          pageType = PageType.LOGIN;
        } else {
          pageType = PageType.APP;
        }
      } else {
        throw new RuntimeException(
          "URL does not match m_hostname (" + hostname + ")");
      }

    } catch (MalformedURLException e) {
      Logger.errorWithThrowable(TAG, e.getMessage(), e);
      pageType = PageType.DEFAULT;
    }

    return pageType;
  }

  private void showExitDialog(Context context, ConnectionCallbacks callbacks) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.exit_dialog_title);
    builder.setMessage(R.string.exit_dialog_message);
    builder.setPositiveButton(android.R.string.ok,
      new ExitConfirmListener(this, callbacks));
    builder.setNegativeButton(android.R.string.cancel,
      new ExitCancelListener(this, callbacks));
    builder.create().show();
  }

  /**
   * Back at the file manager root goes back in the file manager. App or unclassified pages load
   * the dashboard, a blank page exits, and the dashboard or login page asks before exiting.
   */
  public void handleBackPress(Context context, ConnectionCallbacks callbacks) {
    // Both file manager prefixes are built from the dashboard URL, so this check and pageTypeOf
    // share one host prefix.
    String host = callbacks.getDashboardUrl();
    String url = callbacks.getCurrentUrl();
    String filemanagerUrl = host + "/filemanager/index.html";
    String filemanagerHashUrl = host + "/filemanager#";

    // Does the url start with: hostname/filemanager/index.html or
    // hostname/filemanager#
    boolean atPP2PFilemanagerRoot = url != null && (url.startsWith(filemanagerUrl)
      || url.startsWith(filemanagerHashUrl));

    if (atPP2PFilemanagerRoot) {
      callbacks.fileManagerBack();
    } else {
      PageType pageType = pageTypeOf(host, url);

      switch (pageType) {
        case DEFAULT:
        case APP:
          callbacks.loadDashboard();
          break;

        case ABOUTBLANK:
          callbacks.exit();
          break;

        case DASHBOARD:
        case LOGIN:
          showExitDialog(context, callbacks);
          break;

        // All five PageType values are handled above, so this branch does nothing.
        default:
          break;
      }
    }
  }
}
