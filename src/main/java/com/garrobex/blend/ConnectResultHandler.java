/*
 * Forwards a finished discovery probe to the service: each completion hands its result to the
 * service owned by the TunnelCallback that created this handler.
 */
package com.garrobex.blend;

import com.garrobex.blend.probe.ProbeCallback;
import com.garrobex.blend.probe.ProbeResult;

class ConnectResultHandler implements ProbeCallback {
    final TunnelCallback parent;

    ConnectResultHandler(TunnelCallback tunnel) {
        this.parent = tunnel;
    }

    @Override
    public void onComplete(Object obj, ProbeResult result) {
        this.parent.service.handleDiscoveryResponse(result);
    }
}
