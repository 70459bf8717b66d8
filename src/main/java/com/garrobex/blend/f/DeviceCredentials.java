/*
 * Keeps a device's login token encrypted in a per-device DeviceSettings store, using a TokenCipher
 * keyed on a client id and an app GUID that are generated once as random UUIDs and persisted. The
 * constructor loads and decrypts the token into memory, setLoginToken updates memory and the
 * encrypted copy together, and the remain-signed-in flag is stored as plain text beside them.
 */
package com.garrobex.blend.f;

import android.content.Context;

import com.garrobex.blend.Logger;
import com.garrobex.crypto.TokenCipher;
import com.garrobex.crypto.TokenCipherException;
import com.garrobex.pp2p.PP2PDevice;

import java.util.UUID;

public class DeviceCredentials {

  private final static String logTag = DeviceCredentials.class.getSimpleName();

  private String loginToken = null;
  private DeviceSettings settings;

  public DeviceCredentials(final Context context, final PP2PDevice device){

      settings = new DeviceSettings(context, device, "deviceSettings");

      // Both ids must exist before the cipher is built below, since it is keyed on them; once
      // stored they are reused on later runs instead of being regenerated.
      if (getClientId().isEmpty()) setClientId(UUID.randomUUID().toString());
      if (getAppGuid().isEmpty()) setAppGuid(UUID.randomUUID().toString());

      String encodedData = settings.getSetting("com.garrobex.blend.LoginToken");

      if (encodedData != "") {
          // On a decryption failure the error is logged and loginToken stays null.
          try {
              loginToken = new TokenCipher(getClientId(), getAppGuid()).decrypt(encodedData);
          } catch (TokenCipherException exception) {
              Logger.errorWithThrowable(logTag, "Security exception: failed to decrypt login token", exception);
          }
      }

  }

  private void setClientId(final String clientId){
      settings.putSetting("com.garrobex.blend.ClientId", clientId, true, false);
  }

  private void setAppGuid(final String appGuid){
      settings.putSetting("com.garrobex.blend.AppGuid", appGuid, true, false);
  }

  private String getClientId(){
      return settings.getSetting("com.garrobex.blend.ClientId");
  }

  private String getAppGuid(){
      return settings.getSetting("com.garrobex.blend.AppGuid");
  }

  public String getPin() {return settings.getPin(); }

  /**
   * The field is assigned before encryption, so if encryption fails the new token is kept in
   * memory while the stored copy stays as it was; a null token deletes the stored copy.
   */
  public void setLoginToken(final String loginToken) {
      try {
          this.loginToken = loginToken;
          if (this.loginToken != null) {
              String encodedData = new TokenCipher(getClientId(), getAppGuid()).encrypt(this.loginToken);
              settings.putSetting("com.garrobex.blend.LoginToken", encodedData, true, false);
          } else
              settings.removeSetting("com.garrobex.blend.LoginToken");
      } catch (TokenCipherException exception) {
          Logger.errorWithThrowable(logTag, "Security exception: failed to encrypt login token", exception);
      }
  }

  public void setRemainSignedIn(boolean remainSignedIn) {
      settings.putSetting("device-remain-signed-in", Boolean.toString(remainSignedIn), true, true);
  }

  public String getLoginToken() {
      return loginToken;
  }

  public boolean isRemainSignedIn() {
      String option = settings.getSetting("device-remain-signed-in");
      return Boolean.TRUE.toString().equals(option);
  }
}
