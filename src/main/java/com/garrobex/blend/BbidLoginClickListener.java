package com.garrobex.blend;

import android.view.View;

class BbidLoginClickListener implements View.OnClickListener {
    final BlendBbidLoginActivity activity;

    BbidLoginClickListener(BlendBbidLoginActivity activity2) {
        activity = activity2;
    }

    @Override
    public void onClick(View v) {
        // false starts a first login attempt; the retry listener passes true.
        activity.startLogin(false);
    }
}
