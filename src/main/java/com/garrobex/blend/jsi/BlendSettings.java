/*
 * Gives a WebView's JavaScript read and write access to a DeviceSettings store, built for the
 * given context and device under the name "qtSettings". It also offers Java-side shortcuts for the
 * notifications flag and the PIN.
 */
package com.garrobex.blend.jsi;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.garrobex.blend.f.DeviceSettings;
import com.garrobex.pp2p.PP2PDevice;

public class BlendSettings {
  private DeviceSettings settings;

  public BlendSettings(Context context, PP2PDevice device) {
    this.settings = new DeviceSettings(context, device, "qtSettings");
  }

  @JavascriptInterface
  public String getSetting(String key) {
    return this.settings.getSetting(key);
  }

  public boolean notificationsEnabled() {
    // Only the exact stored text "true" counts as enabled; any other value means disabled.
    return this.settings.getSetting("notifications-all").equals("true");
  }

  public String pin() {
    return this.settings.getPin();
  }

  @JavascriptInterface
  public void setSetting(String key, String value, boolean encrypted) {
    this.settings.putSetting(key, value, encrypted, true);
  }
}
