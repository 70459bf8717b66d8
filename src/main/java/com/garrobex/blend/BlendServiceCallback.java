/*
 * Passes a probe completion back to the service: the probe result goes to handleAuthResponse with
 * the reconnect flag fixed at construction, and the property argument is ignored.
 */
package com.garrobex.blend;

import com.garrobex.blend.probe.ProbeCallback;
import com.garrobex.blend.probe.ProbeResult;

class BlendServiceCallback implements ProbeCallback {
   final BlendService service;
   final boolean reconnectFlag;

   BlendServiceCallback( BlendService service, boolean reconnect ) {
      this.service = service;
      this.reconnectFlag = reconnect;
   }

   @Override
   public void onComplete(Object property, ProbeResult result) {
      service.handleAuthResponse(result, this.reconnectFlag);
   }
}
