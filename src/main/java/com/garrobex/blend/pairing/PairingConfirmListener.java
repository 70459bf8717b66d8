/*
 * Click handler for the accept view: it ends the pairing activity with RESULT_OK and an empty
 * result Intent.
 */
package com.garrobex.blend.pairing;

import android.app.Activity;
import android.view.View;

class PairingConfirmListener implements View.OnClickListener {

    final PairingActivity activity;

    PairingConfirmListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finishWithResult(Activity.RESULT_OK);
    }
}
