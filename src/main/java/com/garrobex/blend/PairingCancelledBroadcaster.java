/*
 * Stops the pairing connection first, then tells local broadcast listeners how pairing ended.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.pairing.PairingError;

class PairingCancelledBroadcaster implements Runnable {
   final BlendService service;
   final PairingError cancelReason;

   PairingCancelledBroadcaster(BlendService service, PairingError cancelReason) {
      this.service = service;
      this.cancelReason = cancelReason;
   }

   @Override
   public void run() {
      service.pairingManager.stopConnection();
      Intent sendIntent;
      // Client rejection goes out as a separate connect-cancelled action with no extras. Every
      // other reason goes out as pairing-cancelled, with the reason's ordinal as the error code.
      if ( this.cancelReason == PairingError.ERROR_CLIENT_REJECTED ) {
         sendIntent = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_CANCELLED");
      } else {
         sendIntent = new Intent("com.garrobex.blend.pairing.action.CANCELLED");
         // The ordinal follows declaration order in PairingError, so reordering its constants
         // changes the codes receivers see.
         sendIntent.putExtra("com.garrobex.blend.intent.extra.ERROR_CODE", this.cancelReason.ordinal());
      }
      LocalBroadcastManager.getInstance(service.getBaseContext()).sendBroadcast(sendIntent);
   }
}
