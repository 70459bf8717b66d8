/*
 * Click handler for the decline view: it logs that the user reported a code mismatch and ends the
 * pairing activity with RESULT_CANCELED.
 */
package com.garrobex.blend.pairing;

import android.app.Activity;
import android.view.View;

import com.garrobex.blend.Logger;

class PairingMismatchListener implements View.OnClickListener {

    final PairingActivity activity;

    PairingMismatchListener(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Logger.error(PairingActivity.TAG, "User indicated that the pairing code did not match");
        activity.finishWithResult(Activity.RESULT_CANCELED);
    }
}
