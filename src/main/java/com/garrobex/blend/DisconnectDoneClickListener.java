/*
 * Closes DisconnectActivity with RESULT_CANCELED and an empty result intent when its button is
 * clicked, without reconnecting.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * A click listener that cancels and finishes the activity.
 */
class DisconnectDoneClickListener implements View.OnClickListener {

    final DisconnectActivity activity;

    DisconnectDoneClickListener(DisconnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent reqIntent = new Intent();
        activity.setResult(Activity.RESULT_CANCELED, reqIntent);
        activity.finish();
    }
}
