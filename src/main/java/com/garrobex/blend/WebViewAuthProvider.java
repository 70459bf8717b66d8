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
    StringBuilder cookies = new StringBuilder();
    if (activity.notificationManager != null) {
      String personalToken = activity.notificationManager.getPersonalToken();
      String enterpriseToken = activity.notificationManager.getEnterpriseToken();

      if (enterpriseToken != null && enterpriseToken.length() > 0) {
        cookies.append("Authi_E").append("=").append(enterpriseToken).append("; ");
      }

      cookies.append("Authi_P").append("=").append(personalToken);
    }
    return cookies.toString();
  }
}
