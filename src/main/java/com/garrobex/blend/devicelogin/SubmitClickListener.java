/*
 * Submits the password when the submit button is clicked, passing the launch extras the activity
 * captured at creation.
 */
package com.garrobex.blend.devicelogin;

import android.os.Bundle;
import android.view.View;

class SubmitClickListener implements View.OnClickListener {
    final DevicePasswordLoginActivity activity;
    final Bundle extras;

    SubmitClickListener(DevicePasswordLoginActivity activity, Bundle bundle) {
        this.activity = activity;
        extras = bundle;
    }

    @Override
    public void onClick(View view) {
        activity.submitPassword(extras);
    }
}
