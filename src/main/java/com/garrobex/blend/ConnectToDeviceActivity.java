/*
 * Shows the progress of connecting to one PP2PDevice, taken from the launch intent, and returns
 * the device login result to the caller. onCreate registers a local receiver for the service,
 * pairing, login and device-list actions, then starts and binds BlendService. The helper receiver
 * and service-connection classes drive the flow by calling back into the package-private fields
 * and methods. A connect failure may first reload the device list before an error is shown.
 * Pairing and password screens answer through onActivityResult, and every cancel path disconnects
 * the service and finishes with RESULT_CANCELED.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.garrobex.blend.devicelogin.DevicePasswordLoginActivity;
import com.garrobex.blend.pairing.PairingError;
import com.garrobex.pp2p.PP2PDevice;

/**
 * Connects to one device through BlendService, shows the connection states and hands the login
 * result back to the caller.
 */
public class ConnectToDeviceActivity extends FragmentActivity {

    static final String TAG = ConnectToDeviceActivity.class.getSimpleName();

    /**
     * Every action is registered through LocalBroadcastManager, so only broadcasts sent inside
     * this app process reach the receiver.
     */
    private static final String[] ACTIONS = {
            "com.garrobex.blend.blendservice.ACTION_CONNECT_STATE_CHANGED",
            "com.garrobex.blend.blendservice.ACTION_CONNECT_SUCCESS",
            "com.garrobex.blend.blendservice.ACTION_CONNECT_CANCELLED",
            "com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED",
            "com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED",
            "com.garrobex.blend.pairing.action.REQUIRED",
            "com.garrobex.blend.pairing.action.CANCELLED",
            "com.garrobex.blend.DeviceLoginBroadcast.ACTION_BLEND_NO_PASSWORD_LOGIN_SUCCESS",
            "com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_SUCCESS",
            "com.garrobex.blend.DeviceLoginBroadcast.NO_PASSWORD_LOGIN_FAILED",
            "com.garrobex.blend.DeviceLoginBroadcast.TOKEN_LOGIN_FAILED",
            "com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES"};

    /**
     * Read from the intent in onCreate; startConnection dereferences it, so the extra must be
     * present.
     */
    PP2PDevice device;
    /**
     * Stays null until the binding completes; cancelConnection checks for null, startConnection
     * does not.
     */
    BlendService blendService;
    boolean connectStarted;
    /**
     * Set in cancelConnection before the service is told to disconnect.
     */
    boolean disconnectExpected;
    /**
     * Set whenever a connection error text is put on screen.
     */
    boolean suppressDisconnectToast;
    boolean waitingForUserDevices;
    /**
     * Read only in showConnectError here: while it is below 1, the device list is reloaded instead
     * of an error being shown.
     */
    int deviceRefreshRetries;

    private ConnectToDeviceReceiver receiver;
    private ConnectToDeviceServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getIntent().getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE");
        setContentView(R.layout.connect_to_device_activity);
        findViewById(R.id.connect_button_back).setOnClickListener(new ConnectToDeviceBackClickListener(this));

        receiver = new ConnectToDeviceReceiver(this);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the service outlives this screen.
        Intent serviceIntent = new Intent(this, BlendService.class);
        startService(serviceIntent);
        serviceConnection = new ConnectToDeviceServiceConnection(this);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    void startConnection() {
        BlendApplication app = BlendApplication.getInstance();
        // Opens the store for the current account name first, then asks the service to connect by
        // the device PIN.
        app.getCclStore().open(app.getLoginManager().getAccountName());
        blendService.connectToDevice(device.pin(), null);
    }

    void showStatus(String text) {
        ((TextView) findViewById(R.id.connect_label_status)).setText(text);
    }

    void showConnectErrorMessage(String text) {
        ((TextView) findViewById(R.id.connect_label_error)).setText(text);
        suppressDisconnectToast = true;
    }

    void showConnectError(int code, int response) {
        if (deviceRefreshRetries < 1) {
            // The device list is loaded again; the receiver restarts the connection once.
            waitingForUserDevices = true;
            BlendApplication.getInstance().getPp2p().loadPeerDevices();
        } else {
            // Reached once deviceRefreshRetries is 1 or more; the shown text includes the failure
            // code.
            showConnectErrorMessage(getString(R.string.device_connecting_failed_code, code));
        }
    }

    void onPairingCancelled(int code) {
        // code indexes PairingError.values(), so it has to be a valid ordinal of that enum.
        Logger.error(TAG, "Pairing cancelled: " + PairingError.values()[code]);
        showConnectErrorMessage(getString(R.string.device_connecting_pairing_failed));
    }

    void onConnectCancelled() {
        cancelConnection();
    }

    void requestPasswordLogin(Bundle extras) {
        Intent intent = new Intent(this, DevicePasswordLoginActivity.class);
        intent.putExtras(extras);
        // Request code 2 sends the password screen's answer to the second branch of
        // onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onBackPressed() {
        cancelConnection();
    }

    /**
     * Shared by back, the cancel callback and a failed password login. blendService is
     * null-checked because back can be pressed before the binding completes.
     */
    private void cancelConnection() {
        disconnectExpected = true;
        if (blendService != null) {
            blendService.disconnect();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The pairing screen's answer goes to the service.
            Intent confirmed = new Intent("com.garrobex.blend.pairing.action.CONFIRMED");
            confirmed.putExtra("com.garrobex.blend.intent.extra.SUCCESS", resultCode == RESULT_OK);
            LocalBroadcastManager.getInstance(this).sendBroadcast(confirmed);
        } else if (requestCode == 2) {
            // A successful login passes the result intent straight back to the caller; any other
            // result cancels the whole connection.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                cancelConnection();
            }
        }
    }
}
