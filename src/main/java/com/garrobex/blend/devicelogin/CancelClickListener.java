/*
 * Ends the password login screen when its cancel button is clicked, returning result code 8 with
 * no data intent.
 */
package com.garrobex.blend.devicelogin;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final DevicePasswordLoginActivity activity;

    CancelClickListener(DevicePasswordLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setResult(8);
        activity.finish();
    }
}
