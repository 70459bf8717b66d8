/*
 * Turns local broadcasts into the end of the pairing activity: a CANCELLED action, or a
 * RESULT_RESPONSE whose error code is not ERROR_NONE's ordinal, finishes it with result code 3 and
 * the broadcast Intent as data.
 */
package com.garrobex.blend.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairingResultReceiver extends BroadcastReceiver {

    final PairingActivity activity;

    PairingResultReceiver(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0, which equals ERROR_NONE.ordinal(), so such a response leaves
        // the activity open.
        int errorCode = intent.getIntExtra("com.garrobex.blend.intent.extra.ERROR_CODE", 0);
        if ("com.garrobex.blend.pairing.action.CANCELLED".equals(intent.getAction())) {
            activity.setResultAndFinish(3, intent);
        } else if ("com.garrobex.blend.pairing.action.RESULT_RESPONSE".equals(intent.getAction())) {
            if (errorCode != PairingError.ERROR_NONE.ordinal()) {
                activity.setResultAndFinish(3, intent);
            }
        }
    }
}
