/*
 * Starts the login on the activity when the view is clicked, passing false where the retry
 * listener passes true.
 */
package com.garrobex.blend;

import android.view.View;

class BbidLoginClickListener implements View.OnClickListener {
    final BlendBbidLoginActivity activity;

    BbidLoginClickListener(BlendBbidLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startLogin(false);
    }
}
