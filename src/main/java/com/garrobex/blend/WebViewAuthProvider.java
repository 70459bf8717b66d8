package com.garrobex.blend;

/**
 * getVersion returns the credential. getLocale returns the Authi cookie string built as in
 * BlendWebViewClient, or "" when notificationManager is null.
 */
class WebViewAuthProvider implements AuthInfoSource {

  final WebViewActivity activity;

  WebViewAuthProvider(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public String getVersion() {
    return activity.credential;
  }

  @Override
  public String getLocale() {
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
