/*
 * Starts the login on the activity when clicked, passing true, where BbidLoginClickListener passes
 * false.
 */
package com.garrobex.blend;

import android.view.View;

class BbidRetryClickListener implements View.OnClickListener {
    final BlendBbidLoginActivity activity;

    BbidRetryClickListener(BlendBbidLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startLogin(true);
    }
}
