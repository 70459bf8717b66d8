package com.garrobex.blend;

import android.view.View;

/**
 * A click listener for the back button.  This essentially invokes the back button the user hit.
 */
class ConnectToDeviceBackClickListener implements View.OnClickListener {
    final ConnectToDeviceActivity activity;

    ConnectToDeviceBackClickListener(ConnectToDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Goes through onBackPressed so the button acts exactly like the back key.
        activity.onBackPressed();
    }
}
