package com.garrobex.blend;

/**
 * getCredential returns the credential. getCookies returns the Authi cookie string built as in
 * BlendWebViewClient, or "" when notificationManager is null.
 */
class WebViewAuthProvider implements AuthInfoSource {

  final WebViewActivity activity;

  WebViewAuthProvider(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public String getCredential() {
    return activity.credential;
  }

  @Override
  public String getCookies() {
    StringBuilder pe = new StringBuilder();
    if (activity.notificationManager != null) {
      String p = activity.notificationManager.getPersonalToken();
      String e = activity.notificationManager.getEnterpriseToken();

      if (e != null && e.length() > 0) {
        pe.append("Authi_E").append("=").append(e).append("; ");
      }

      pe.append("Authi_P").append("=").append(p);
    }
    return pe.toString();
  }
}
