/*
 * Shows the desktop name and a lower-cased pairing code and lets the user confirm or decline, then
 * finishes with a result for the caller. onCreate needs "devicename" and "pairingcode" extras and
 * finishes cancelled without them. Between onStart and onStop a PairingResultReceiver listens for
 * local cancel and result broadcasts, and onResume asks for the current result by broadcasting a
 * request. Clicks, the back button and the receiver all end the screen through setResultAndFinish.
 */
package com.garrobex.blend.pairing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.blend.R;

import java.util.Locale;

public class PairingActivity extends FragmentActivity {

    static final String TAG = PairingActivity.class.getSimpleName();

    /**
     * Created once with the activity and reused by each onStart/onStop register and unregister
     * pair.
     */
    private BroadcastReceiver resultReceiver = new PairingResultReceiver(this);

    /**
     * Every finish in this class goes through here, so a result is always set before finish()
     * runs.
     */
    final void setResultAndFinish(int result, Intent data) {
        setResult(result, data);
        finish();
    }

    void finishWithResult(int result) {
        setResultAndFinish(result, new Intent());
    }

    @Override
    public void onBackPressed() {
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments from calling activity
        Bundle arguments = getIntent().getExtras();
        // Without extras the activity ends before setContentView, so none of the views below are
        // looked up.
        if (arguments == null) {
            Logger.error(TAG, "Pairing arguments not provided -- ignoring");
            finishWithResult(RESULT_CANCELED);
            return;
        }

        String desktopName = arguments.getString("devicename");
        String verificationCode = arguments.getString("pairingcode");
        if (desktopName == null || verificationCode == null) {
            Logger.error(TAG, "Pairing arguments invalid -- ignoring");
            finishWithResult(RESULT_CANCELED);
            return;
        }

        setContentView(R.layout.device_pairing);

        TextView instructions = (TextView) findViewById(R.id.pairing_label_instructions);
        instructions.setText(getString(R.string.pairing_instructions, desktopName));

        TextView verificationView = (TextView) findViewById(R.id.pairing_label_pairingcode);
        // Lower-cased with the default locale, so a code such as "AB12CD34" is shown as
        // "ab12cd34".
        verificationView.setText(verificationCode.toLowerCase(Locale.getDefault()));

        TextView declineView = (TextView) findViewById(R.id.pairing_label_pairingcode_no);
        declineView.setOnClickListener(new PairingMismatchListener(this));

        TextView acceptView = (TextView) findViewById(R.id.pairing_label_pairingcode_yes);
        acceptView.setOnClickListener(new PairingConfirmListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the app is not in the foreground, the screen finishes with result code 3 instead of
        // requesting the result.
        if (BlendApplication.getInstance().isInForeground()) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.garrobex.blend.pairing.action.RESULT_REQUEST"));
        } else {
            finishWithResult(3);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.blend.pairing.action.CANCELLED");
        filter.addAction("com.garrobex.blend.pairing.action.RESULT_RESPONSE");
        // Registered in onStart and removed in onStop, so broadcasts sent while the activity is
        // stopped never reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }
}
