/*
 * Submits the password when Enter is released in the password field, using the extras given at
 * construction. The event is consumed only then, so every other key, including the Enter press,
 * still reaches the field.
 */
package com.garrobex.blend.devicelogin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener {
    final DevicePasswordLoginActivity activity;
    final Bundle extras;

    EnterKeyListener(DevicePasswordLoginActivity activity, Bundle bundle) {
        this.activity = activity;
        extras = bundle;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            activity.submitPassword(extras);

            return true;
        }

        return false;
    }
}
