/*
 * Drives the login screen. onCreate registers a local receiver for three account-manager result
 * actions and restores which of the two tokens had arrived. It then wires the retry, switch-user
 * and report links and asks the login manager to fetch properties. startLogin resets the links and
 * status, empties the shared device list and requests a challenge; any non-zero code goes to
 * handleLoginError. That method either restarts login for two authentication codes or shows a
 * status message with recovery links, and scheduleLoginRetry continues only after both token flags
 * are true.
 */
package com.garrobex.blend;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.garrobex.blend.bbid.BbidManager;
import com.garrobex.ids.IdsResult;

import java.util.List;

/**
 * Activity that logs the user in with their BBID.
 */
public class BlendBbidLoginActivity extends FragmentActivity {
    static final String TAG = BlendBbidLoginActivity.class.getSimpleName();

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so results
     * only arrive while the activity exists.
     */
    private BbidLoginReceiver loginResultReceiver = new BbidLoginReceiver(this);
    boolean sipTokenReceived;
    boolean icrsTokenReceived;

    /**
     * Manages behaviour on login error.
     */
    void handleLoginError(int code) {
        // A user who is not authenticated restarts login with useIdm false; a user who is no
        // longer valid restarts with useIdm true. No message is shown in either case.
        if (code == IdsResult.IDS_USER_IS_NOT_AUTHENTICATED) {
            startLogin(false);

        } else if (code == IdsResult.IDS_USER_NO_LONGER_VALID) {
            startLogin(true);

        } else { // i.e. not a special case
            TextView statusField = (TextView) findViewById(R.id.bbidlogin_label_status);

            // For a service-contact error, the text depends on connectivity: with a network
            // available the network-error text is shown, and without one the user is asked to
            // connect.
            if (code == IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE) {
                if (Utils.isNetworkAvailable(this)) {
                    statusField.setText(R.string.bbidlogin_error_network);
                } else {
                    statusField.setText(R.string.connect_to_network);
                }
            } else {
                statusField.setText(R.string.bbidlogin_error_general);
            }
            ((TextView) findViewById(R.id.bbidlogin_link_retry)).setVisibility(View.VISIBLE);
            BbidManager loginManager = BlendApplication.getInstance().getLoginManager();
            // The switch-user link only appears when the login manager already knows an account
            // name.
            if (loginManager.getAccountName() != null) {
                ((TextView) findViewById(R.id.bbidlogin_link_switch_user)).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.bbidlogin_layout).postInvalidate(); // Force a redraw
        }
    }


    final void startLogin(boolean useIdm) {
        ((TextView) findViewById(R.id.bbidlogin_link_retry)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.bbidlogin_link_switch_user)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.bbidlogin_label_status)).setText(R.string.device_connecting_label);
        findViewById(R.id.bbidlogin_layout).postInvalidate(); // Force a redraw

        List devices = BlendApplication.getInstance().getDevices();
        // The list is null on unsupported devices. Emptying it makes the selection screen request
        // peer devices again in its onStart.
        if (devices != null) {
            devices.clear();
        }
        BbidManager loginManager = BlendApplication.getInstance().getLoginManager();
        int code = loginManager.requestChallenge(useIdm);

        // Zero is treated as the request having gone out. Any other value is an IdsResult code and
        // is handled at once.
        if (code != 0) {
            handleLoginError(code);
        }
    }

    /**
     * Continues once both tokens have been received.
     */
    final void scheduleLoginRetry() {
        if (icrsTokenReceived && sipTokenReceived) {
            // Runs the redirect 500 ms later on the looper of the calling thread, and only when
            // both flags are set; with one flag set, nothing happens.
            new Handler().postDelayed(new LoginSuccessRedirect(this), 500L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbidlogin_activity);

        // Login result listener
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.blackberrry.blendaccountmanager.INTENT_LOGIN_RESULT");
        intentFilter.addAction("com.blackberrry.blendaccountmanager.INTENT_PROPERTY_RESULT");
        intentFilter.addAction("com.blackberrry.blendaccountmanager.INTENT_AUTH_TOKEN_RESULT");
        broadcastManager.registerReceiver(loginResultReceiver, intentFilter);

        BbidManager loginManager = BlendApplication.getInstance().getLoginManager();
        // Token flags are restored only when the user is still authenticated; otherwise both keep
        // their default false.
        if (savedInstanceState != null && loginManager.isAuthenticated()) {
            sipTokenReceived = savedInstanceState.getBoolean("sipToken");
            icrsTokenReceived = savedInstanceState.getBoolean("icrsToken");
        }

        // Click on the 'report' link
        TextView reportLink = (TextView) findViewById(R.id.selectdevice_error_report_link);
        reportLink.setOnClickListener(new ErrorReportClickListener(this));

        // Click on the 'retry login' link
        ((TextView) findViewById(R.id.bbidlogin_link_retry)).setOnClickListener(new BbidLoginClickListener(this));

        // Click on the 'switch user ' link
        ((TextView) findViewById(R.id.bbidlogin_link_switch_user)).setOnClickListener(new BbidRetryClickListener(this));

        // Starts the flow; property and login results come back as broadcasts to the receiver
        // registered above.
        loginManager.fetchProperties();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Stop listening for login results
        broadcastManager.unregisterReceiver(loginResultReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save registration state
        outState.putBoolean("sipToken", sipTokenReceived);
        // These keys match the ones read back in onCreate.
        outState.putBoolean("icrsToken", icrsTokenReceived);
    }
}
