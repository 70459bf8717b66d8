/*
 * Moves the screen from the error view back to password entry when retry is clicked. It swaps the
 * instruction for a prompt without attempt counts before showing the input views.
 */
package com.garrobex.blend.devicelogin;

import android.view.View;
import android.widget.TextView;

import com.garrobex.blend.R;

class RetryClickListener implements View.OnClickListener {
    final DevicePasswordLoginActivity activity;

    RetryClickListener(DevicePasswordLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        TextView instructionLabel = (TextView) activity.findViewById(R.id.loginsrceen_label_instruction);

        instructionLabel.setText(activity.getString(R.string.device_loginscreen_enterpassword_no_attempt));
        activity.showPasswordEntry();
    }
}
