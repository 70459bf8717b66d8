/*
 * Handles two pairing broadcasts. A confirmation's success flag is passed to the service executor
 * rather than applied inside onReceive. A result request is answered at once with a local
 * broadcast carrying the pairing manager's current status as an enum ordinal, so receivers must
 * map the int back through the same enum order.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class PairingReceiver extends BroadcastReceiver {
    final BlendService service;

    PairingReceiver(BlendService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.garrobex.blend.pairing.action.CONFIRMED".equals(intent.getAction())) {
            // external activity reporting the results of the pairing request
            boolean success = intent.getBooleanExtra("com.garrobex.blend.intent.extra.SUCCESS", true);
            service.executor.execute(new PairingResultTask(this, success));
        } else if ("com.garrobex.blend.pairing.action.RESULT_REQUEST".equals(intent.getAction())) {
            Intent responseIntent = new Intent("com.garrobex.blend.pairing.action.RESULT_RESPONSE");
            responseIntent.putExtra("com.garrobex.blend.intent.extra.ERROR_CODE", service.pairingManager.getStatus().ordinal());
            LocalBroadcastManager.getInstance(service.getBaseContext()).sendBroadcast(responseIntent);
        }
    }
}
