/*
 * Shows a disconnect message naming the device from the launch intent, with reconnect and done
 * buttons whose listeners live in separate classes. Back finishes with RESULT_CANCELED. Only
 * RESULT_OK from request code 0 is forwarded to the caller, together with its data.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garrobex.pp2p.PP2PDevice;

/**
 * Tells the user that the device is disconnected and offers to reconnect or to end the session.
 */
public class DisconnectActivity extends Activity {

    PP2PDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getIntent().getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE");
        setContentView(R.layout.disconnect_activity);
        ((TextView) findViewById(R.id.disconnect_label_message))
                .setText(getString(R.string.disconnect_message, Utils.deviceName(this, device)));
        findViewById(R.id.disconnect_button_reconnect).setOnClickListener(new DisconnectReconnectClickListener(this));
        findViewById(R.id.disconnect_button_done).setOnClickListener(new DisconnectDoneClickListener(this));
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled reconnect leaves this screen up.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The result intent is passed on unchanged, so the caller receives the same data.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
