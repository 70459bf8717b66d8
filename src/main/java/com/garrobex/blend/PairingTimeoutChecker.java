/*
 * Runs pairing with the service's credential. On failure it broadcasts a connect-failed message
 * and records an error code with the connection tracker.
 */
package com.garrobex.blend;

import com.garrobex.blend.events.ConnectionTracker;
import com.garrobex.blend.events.ErrorCode;

import java.util.concurrent.TimeoutException;

class PairingTimeoutChecker implements Runnable {
   final BlendService service;

   PairingTimeoutChecker( BlendService parent ) {
      this.service = parent;
   }

   @Override
   public void run() {
      ConnectionTracker tracker = BlendApplication.getInstance().getCclStore();
      try {
         // A false result is reported as a pairing failure. A TimeoutException is reported instead
         // as an unexpected response, with its own message and code.
         if ( service.pairingManager.startPairing( service.credential ) == false ) {
            service.broadcastConnectFailed(R.string.device_connecting_pairing_failed);
            tracker.reportFailure( ErrorCode.PairingProcessFailed );
         }
      } catch ( TimeoutException ignored ) {
         service.broadcastConnectFailed(R.string.device_connecting_unexpected_response);
         tracker.reportFailure( ErrorCode.UnexpectedResponseReceived );
      }
   }
}
