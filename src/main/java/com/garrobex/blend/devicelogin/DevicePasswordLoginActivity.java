/*
 * Shows a password prompt for one device, submits the entered password through a background login
 * task, and reacts to the results that come back as local broadcasts. onCreate reads the
 * credential, device and auth info from the launching intent's extras and wires four listener
 * classes. The submit, Enter-key and retry listeners call back into package-private methods here.
 * LoginResultReceiver is registered from onStart to onStop; it updates the shared attemptCount and
 * the views, or ends the activity with a result code. The screen switches between a form group and
 * an error group of views, whose visibility and text colours are saved and restored when the
 * activity is recreated.
 */
package com.garrobex.blend.devicelogin;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.blend.R;
import com.garrobex.blend.device.DeviceAuthInfo;
import com.garrobex.blend.events.ErrorCode;
import com.garrobex.pp2p.PP2PDevice;

public class DevicePasswordLoginActivity extends FragmentActivity {

    /**
     * Proxy credential taken from the launch extras; submitPassword refuses to start a login while
     * it is null.
     */
    private String proxyCredential = null;

    /**
     * Views shown when login cannot go on; showErrorMessage reveals the message and, if asked, the
     * retry button, and showPasswordEntry hides both again.
     */
    private static int errorViewIds[] = new int[] {R.id.loginsrceen_label_error_message, R.id.loginscreen_button_retry};
    /**
     * Hidden by showErrorMessage and saved or restored with the error group; unlike inputViewIds
     * it includes the status label, so going back to entry leaves the status label hidden.
     */
    private static int formViewIds[] = new int[] {R.id.loginsrceen_label_instruction, R.id.loginsrceen_password,
            R.id.loginscreen_button_submit, R.id.loginscreen_checkbox_remember, R.id.loginsrceen_label_status};
    private static int inputViewIds[] = new int[] {R.id.loginsrceen_label_instruction, R.id.loginsrceen_password,
            R.id.loginscreen_button_submit, R.id.loginscreen_checkbox_remember};
    private final String logTag = "DeviceLoginScreenActivity";

    /**
     * Current attempt number, shown first in the attempts prompt; set from the auth info, from
     * saved state, or by LoginResultReceiver after an invalid password.
     */
    int attemptCount = 1;
    /**
     * Attempt limit from the auth info; on first creation an attemptCount above it opens straight
     * on the exceeded error.
     */
    private int maxAttempts = 1;
    /**
     * Created once per activity so that onStop unregisters the same instance that onStart
     * registered.
     */
    private final BroadcastReceiver resultReceiver = new LoginResultReceiver(this);


    /**
     * Used by LoginResultReceiver to hand a result code and data intent back to the caller and
     * close the screen.
     */
    void finishWithResult(int callbackResult, Intent data) {
        setResult(callbackResult, data);
        finish();
    }

    /**
     * Replaces the form with an error. The max-attempts case passes true to offer retry, while the
     * policy and general failures pass false and then finish anyway.
     */
    void showErrorMessage(int errorStringResourceId, boolean offerRetry) {
        TextView errorText = (TextView) findViewById(R.id.loginsrceen_label_error_message);

        errorText.setText(errorStringResourceId);
        errorText.setVisibility(View.VISIBLE);
        findViewById(R.id.loginscreen_button_retry).setVisibility(offerRetry ? View.VISIBLE : View.GONE);

        setViewsVisibility(formViewIds, View.GONE);
    }

    /**
     * Ids missing from the current layout are skipped instead of causing a failure.
     */
    private void setViewsVisibility(int[] viewIds, int visibility) {
        for (int id : viewIds) {
            View view = findViewById(id);

            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Stores each view's visibility and, for text views, its colour list under keys built from the
     * view id; restoreViewState reads them back with the same keys.
     */
    private void saveViewState(int[] viewIds, Bundle toState) {
        for (int id : viewIds) {
            View view = findViewById(id);

            if (view != null) {
                int visibility = view.getVisibility();
                toState.putInt("visibility" + id, visibility);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    toState.putParcelable("colour" + id, tv.getTextColors());
                }
            }
        }
    }

    /**
     * Starts a login for the typed password, using the extras captured at creation. It disables
     * submit, and the remember box when it is offered, until LoginResultReceiver re-enables them
     * on any result. It then shows a validating status in the hint colour and runs
     * LoginToDeviceTask, whose outcome arrives as a broadcast.
     */
    final void submitPassword(Bundle bundle) {
        if (proxyCredential == null) {
            Logger.error(logTag, "No proxi credentials are provided");
            return;
        }

        DeviceAuthInfo authInfo = bundle.getParcelable("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO");
        Button submitButton = (Button) findViewById(R.id.loginscreen_button_submit);
        boolean rememberMe;

        // The 'remember' choice is only read, and then locked, when it is offered.
        if (!authInfo.isAdarp()) {
            CheckBox rememberMeCheckBox = (CheckBox) findViewById(R.id.loginscreen_checkbox_remember);
            rememberMe = rememberMeCheckBox.isChecked();
            rememberMeCheckBox.setEnabled(false);
        } else {
            // With AD/ARP the checkbox is hidden, so remember is sent as false.
            rememberMe = false;
        }

        EditText userPass = (EditText) findViewById(R.id.loginsrceen_password);

        String userPassword = userPass.getText().toString();

        // Close the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(userPass.getWindowToken(), 0);

        // Blocks a second submission while this one is in flight.
        submitButton.setEnabled(false);

        TextView statusLabel = (TextView) findViewById(R.id.loginsrceen_label_status);

        statusLabel.setTextColor(getResources().getColor(R.color.hint_color));
        statusLabel.setText(R.string.device_loginscreen_validating);
        statusLabel.setVisibility(View.VISIBLE);

        LoginToDeviceTask task =
                new LoginToDeviceTask(userPassword, rememberMe, proxyCredential, getApplicationContext(),
                        authInfo.isAdarp(), bundle);

        task.execute();
    }

    /**
     * Reverses saveViewState. A visibility key absent from the bundle reads as 0, which is
     * View.VISIBLE.
     */
    private void restoreViewState(int[] viewIds, Bundle fromState) {
        for (int id : viewIds) {
            View view = findViewById(id);

            if (view != null) {
                int visibility = fromState.getInt("visibility" + id);
                view.setVisibility(visibility);

                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTextColor((ColorStateList) fromState.getParcelable("colour" + id));
                }
            }
        }
    }

    /**
     * Used by retry: hides the error group and shows the input views again, leaving the status
     * label's visibility unchanged.
     */
    final void showPasswordEntry() {
        setViewsVisibility(errorViewIds, View.GONE);
        setViewsVisibility(inputViewIds, View.VISIBLE);
    }

    /**
     * Formats the instruction with the current and maximum attempts; for example, attemptCount 2
     * and maxAttempts 3 fill the string with 2 and then 3.
     */
    final void showAttemptsPrompt() {
        TextView instructionLabel = (TextView) findViewById(R.id.loginsrceen_label_instruction);

        instructionLabel.setText(getString(R.string.device_loginscreen_enterpassword, attemptCount, maxAttempts));
    }

    /**
     * Reverses onSaveInstanceState: attempt count, instruction text, then form and error view
     * state.
     */
    public void restoreState(Bundle state) {
        attemptCount = state.getInt("attempt");

        TextView instructionLabel = (TextView) findViewById(R.id.loginsrceen_label_instruction);

        instructionLabel.setText(state.getString("instructions"));

        restoreViewState(formViewIds, state);
        restoreViewState(errorViewIds, state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_passwordlogin_activity);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        proxyCredential = bundle.getString("com.garrobex.blend.intent.extra.CREDENTIAL");

        PP2PDevice device = bundle.getParcelable("com.garrobex.blend.intent.extra.DEVICE");
        String deviceName = device.friendlyName();
        DeviceAuthInfo authInfo = bundle.getParcelable("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO");

        // Read on every creation, because showAttemptsPrompt needs it after a restore as well.
        maxAttempts = authInfo.getMaxAttempts();

        // On recreation the saved screen comes back as it was, so the attempts check below runs
        // only on first creation.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            attemptCount = authInfo.getCurrentAttempt();

            // For example, current attempt 4 with a maximum of 3 opens on the exceeded error,
            // offers retry and reports the failure to the tracker.
            if (attemptCount > maxAttempts) {
                showErrorMessage(R.string.device_loginscreen_attempts_exceeded, true);
                BlendApplication.getInstance().getCclStore().reportFailure(ErrorCode.PasswordAttemptsExceeded);
            } else {
                showAttemptsPrompt();
            }
        }

        TextView deviceNameLabel = (TextView) findViewById(R.id.loginsrceen_label_devicename);

        deviceNameLabel.setText(deviceName);

        BlendApplication blendApplication = BlendApplication.getInstance();

        // If we are using AD/ARP then we do not offer the option to remember
        // the password.
        CheckBox rememberMeCheckBox;

        rememberMeCheckBox = (CheckBox) findViewById(R.id.loginscreen_checkbox_remember);
        if (authInfo.isAdarp()) {
            rememberMeCheckBox.setVisibility(View.GONE);
        } else {
            // Initialise 'remember' from the application setting on first creation
            if (savedInstanceState == null) {
                // With no application instance the box starts unchecked.
                if (blendApplication != null) {
                    rememberMeCheckBox.setChecked(blendApplication.getDeviceSession().isRemainSignedIn());
                } else {
                    rememberMeCheckBox.setChecked(false);
                }
            }
        }

        Button cancelButton = (Button) findViewById(R.id.loginscreen_button_switch);

        cancelButton.setOnClickListener(new CancelClickListener(this));

        // The same extras bundle goes to the submit-button and Enter-key listeners, so both paths
        // submit with the same auth info.
        final Bundle bundleCopy = intent.getExtras();
        Button submitButton = (Button) findViewById(R.id.loginscreen_button_submit);

        submitButton.setOnClickListener(new SubmitClickListener(this, bundleCopy));

        final Button retryButton = (Button) findViewById(R.id.loginscreen_button_retry);

        retryButton.setOnClickListener(new RetryClickListener(this));

        EditText passwordEdit = (EditText) findViewById(R.id.loginsrceen_password);
        EnterKeyListener listener = new EnterKeyListener(this, bundleCopy);

        passwordEdit.setOnKeyListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved so that a recreated screen keeps the attempt number instead of reading it again
        // from the auth info.
        state.putInt("attempt", attemptCount);

        TextView instructionLabel = (TextView) findViewById(R.id.loginsrceen_label_instruction);

        // The instruction text is saved because it differs between the attempts prompt and the
        // retry prompt.
        state.putString("instructions", (String) instructionLabel.getText());
        saveViewState(formViewIds, state);
        saveViewState(errorViewIds, state);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Covers every action LoginResultReceiver handles, including a service disconnect.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.INVALID_PASSWORD");
        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.MAX_ATTEMPTS");
        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_FAILED");
        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_SUCCESS");
        filter.addAction("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED");
        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.ADARP_LOGIN_FAILED");
        filter.addAction("com.garrobex.blend.DeviceLoginBroadcast.GENERAL_LOGIN_FAILURE");

        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

        BlendApplication blendApplication = BlendApplication.getInstance();

        // The screen closes at once if the application is not in the foreground when it starts.
        if (!blendApplication.isInForeground()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // While the screen is stopped, results broadcast in that time are not delivered to this
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }
}
