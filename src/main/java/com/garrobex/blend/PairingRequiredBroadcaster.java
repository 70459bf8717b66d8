/*
 * Broadcasts locally that pairing is required. The broadcast carries the pairing code given at
 * construction and the service's devicePin.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

class PairingRequiredBroadcaster implements Runnable {
   final BlendService service;
   final String pairingCode;

   PairingRequiredBroadcaster(BlendService service, String pairingCode) {
      this.service = service;
      this.pairingCode = pairingCode;
   }

   @Override
   public void run() {
      Bundle args = new Bundle();
      // Receivers read the devicePin value under the "devicename" key.
      args.putString("devicename", service.devicePin);
      args.putString("pairingcode", this.pairingCode);

      Intent intent = new Intent("com.garrobex.blend.pairing.action.REQUIRED");
      intent.putExtras(args);
      LocalBroadcastManager.getInstance(service.getBaseContext()).sendBroadcast(intent);
   }
}
