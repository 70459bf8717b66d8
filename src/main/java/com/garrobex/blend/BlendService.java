/*
 * Runs the connection flow to one device and reports each step to the UI through local broadcasts.
 * handleDiscoveryResponse checks a discovery probe result and either fails with a specific message
 * or calls verifyCredentials. verifyCredentials runs a broker probe whose callback feeds
 * handleAuthResponse. handleAuthResponse turns a failure into a message plus an ErrorCode recorded
 * in the application's connection tracker; otherwise it checks platform version and policy before
 * announcing success with the credential and auth info. Pairing callbacks and completion work are
 * queued on a single-thread executor, so they run one at a time in arrival order.
 */
package com.garrobex.blend;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.device.DeviceAuthInfo;
import com.garrobex.blend.device.DeviceDiscoveryInfo;
import com.garrobex.blend.events.ConnectionTracker;
import com.garrobex.blend.events.ErrorCode;
import com.garrobex.blend.pairing.PairingError;
import com.garrobex.blend.pairing.PairingListener;
import com.garrobex.blend.pairing.PairingSession;
import com.garrobex.blend.probe.BrokerProbeTask;
import com.garrobex.blend.probe.ProbeResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service for managing device discovery and the broker connection
 */
public class BlendService extends Service implements PairingListener {
    /**
     * A static Log tag
     */
    static final String logTag = BlendService.class.getSimpleName();

    /**
     * One worker thread, so queued tasks run in the order they were submitted. onCreate replaces
     * this pool and onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Pairing handler that triggers callbacks for the UI and service
     */
    final PairingSession pairingManager = new PairingSession(this);

    /**
     * Monitor for pairing response from UI
     */
    private BroadcastReceiver pairingReceiver = new PairingReceiver(this);

    /**
     * Monitor for connection fully in place
     */
    private BroadcastReceiver connectedReceiver = new DeviceReadyReceiver(this);

    /**
     * Binder returned to clients
     */
    private IBinder binder;

    /**
     * Credentials to use for broker connection
     */
    String credential;

    /**
     * PIN of the device being connected
     */
    String devicePin;

    /**
     * ID passed to the broker probe
     */
    String deviceId;

    /**
     * Sends connection status information to the UI
     *
     * @param stringId - Resource String name
     */
    void broadcastConnectState(int stringId) {
        // The string resource is resolved here, so receivers get display text rather than a
        // resource id.
        Intent broadcast = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_STATE_CHANGED");
        broadcast.putExtra("com.garrobex.blend.blendservice.KEY_CONNECT_STATE_MGS", getString(stringId));
        LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(broadcast);
    }

    void handleDiscoveryResponse(ProbeResult response) {
        // Handle 'device matches requirement' response
        if (response.isSuccess()) {
            // The payload is cast to DeviceDiscoveryInfo whenever the probe succeeded.
            DeviceDiscoveryInfo discoveryInfo = (DeviceDiscoveryInfo) response.getPayload();
            if (discoveryInfo.isParsed()) {
                if (discoveryInfo.isFuseInstalled()) {
                    if (discoveryInfo.isFuseEnabled()) {
                        if (discoveryInfo.isBlendPolicy()) {
                            verifyCredentials(true);
                        } else {
                            broadcastConnectFailed(R.string.device_connecting_policy_blocked);
                        }
                    } else {
                        broadcastConnectFailed(R.string.device_connecting_quick_settings_off);
                    }
                } else {
                    broadcastConnectFailed(R.string.device_connecting_not_installed);
                }
            } else {
                verifyCredentials(true);
            }
        } else {
            verifyCredentials(true);
        }
    }

    void handleAuthResponse(ProbeResult response, boolean support) {
        BlendApplication application = BlendApplication.getInstance();
        ConnectionTracker tracker = application.getCclStore();
        boolean success = false;
        int messageId;
        ErrorCode errorCode;
        if (response.isSuccess()) {
            // A successful probe counts as connected only when support is true and the engine
            // reports that pairing is required. The non-short-circuit & calls isPairingRequired
            // every time. If either is false, the flow falls through to the version checks below.
            success = support & application.getPp2p().isPairingRequired();
        } else {
            // Handle special errors
            messageId = -1;
            errorCode = null;
            int code = response.getStatusCode();
            // Status 0 means the failure is classified by the response state: lost connection
            // first, then timeout, and anything else is unexpected.
            if (code == 0) {
                if (response.isConnectionLost()) {
                    messageId = R.string.device_connecting_unavailable;
                    errorCode = ErrorCode.ServiceNotInstalled;
                } else if (response.isTimedOut()) {
                    messageId = R.string.device_connecting_not_responding;
                    errorCode = ErrorCode.ServiceNotResponding;
                } else {
                    messageId = R.string.device_connecting_unexpected_response;
                    errorCode = ErrorCode.UnexpectedResponseReceived;
                }
            } else if (code == 504) { // Timeout by broker
                messageId = R.string.device_connecting_internal_server_err;
                errorCode = ErrorCode.ServiceGatewayTimedout;
            } else if (code == 598) {
                messageId = R.string.device_connecting_disabled;
                errorCode = ErrorCode.ClientDisallowed;
            } else if (code != 400) {
                messageId = R.string.device_connecting_unexpected_response;
                errorCode = ErrorCode.UnexpectedResponseReceived;
            } else {
                success = support;
            }

            // Any chosen failure is broadcast and recorded in the tracker, and the method returns
            // before the payload is used.
            if (messageId != -1) {
                broadcastConnectFailed(messageId);
                tracker.reportFailure(errorCode);
                return;
            }
        }

        // Connected means the pairing timeout check is queued on the executor.
        if (success) {
            notifyConnected();
        } else {
            // Reached on success or a 400 when success is false; the payload is cast to
            // DeviceAuthInfo.
            DeviceAuthInfo authInfo = (DeviceAuthInfo) response.getPayload();
            int version = authInfo.getPlatformVersion();
            // Only platform version 2 is accepted. For example, 1 gives the lower-version message,
            // 3 gives the other one, and 2 goes on to the policy check, which rejects only when
            // both corp-liable and adarp are true.
            if (version < 2) {
                messageId = R.string.version_conflict_blend_lower;
                errorCode = ErrorCode.DeviceVersionDeprecated;
            } else if (version > 2) {
                messageId = R.string.version_conflict_android_lower;
                errorCode = ErrorCode.DeviceVersionUnsupported;
            } else if (authInfo.isCorpLiable() && authInfo.isAdarp()) {
                messageId = R.string.general_error_corpliable_adarp;
                errorCode = ErrorCode.DevicePolicyDisallowed;
            } else {
                // Report the successful connection
                Intent broadcast = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_SUCCESS");
                // Sends the credential field as it currently stands alongside the auth info.
                broadcast.putExtra("com.garrobex.blend.intent.extra.CREDENTIAL", credential);
                broadcast.putExtra("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO", authInfo);

                LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(broadcast);
                // Returning here skips the failure broadcast and tracker report below.
                return;
            }

            // Reached by each of the three rejection cases above.
            broadcastConnectFailed(messageId);
            tracker.reportFailure(errorCode);
        }
    }

    void verifyCredentials(boolean support) {
        // The verifying status is sent before the probe starts.
        broadcastConnectState(R.string.conn_status_verifying);

        // Test credentials with broker
        BrokerProbeTask task = new BrokerProbeTask(new BlendServiceCallback(this, support));
        // SERIAL_EXECUTOR runs this probe after any other AsyncTask queued on it. The task
        // receives deviceId then credential as its parameters.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, deviceId, credential);
    }

    void broadcastConnectFailed(int messageId) {
        // Report the failure to the UI
        Intent broadcast = new Intent("com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED");
        broadcast.putExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_MGS", getString(messageId));
        LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(broadcast);
    }


    private void handlePairingFailure(final PairingError error) {
        Logger.error(logTag, "Failure in pairing - " + error);
        // Queued so it runs after earlier pairing tasks on the same single thread.
        executor.execute(new PairingCancelledBroadcaster(this, error));
    }

    private void notifyConnected() {
        executor.execute(new PairingTimeoutChecker(this));
    }

    private void onPairingComplete() {
        Logger.info(logTag, "Pairing has completed");
        // The disconnect is queued on the executor, while the restart is posted separately to the
        // main looper after 2000 ms.
        executor.execute(new ServiceDisconnectRunnable(this));

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ConnectionRestartRunnable(this), 2000);
    }

    /**
     * Disconnects from the current device
     */
    public void disconnect() {
        // The PIN is cleared before the status broadcast and before the engine disconnects.
        devicePin = null;
        broadcastConnectState(R.string.conn_status_disconnecting);
        BlendApplication.getInstance().getPp2p().disconnect();
    }

    /**
     * Result of user interaction with pairing dialog
     *
     * @param error - Any error that occured, PairingError.ERROR_NONE when successful
     */
    @Override
    public void onPairingResult(PairingError error) {
        // ERROR_NONE is the only success value; every other value takes the failure path.
        if (error != PairingError.ERROR_NONE) {
            handlePairingFailure(error);
        } else {
            onPairingComplete();
        }
    }

    /**
     * The host requires pairing, and verification string is provided here
     *
     * @param verification - The string to be displayed by each device for verification by the user
     */
    @Override
    public void onVerificationCode(final String verification) {
        executor.execute(new PairingRequiredBroadcaster(this, verification));
    }

    /**
     * Allow binding and reference of this service if declared in manifest
     *
     * @param intent - Intent to trigger the connection to this service
     * @return IBinder providing a reference to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(logTag, "Detected BlendService onBind()");
        // Returns null once onDestroy has run.
        return binder;
    }

    /**
     * Connects to the device with the given PIN. The credential comes from the engine once the
     * tunnel is up, so the argument is unused.
     */
    public void connectToDevice(String pin, String credential) {
        // The PIN is recorded before the connecting status is sent and before the engine starts
        // the connection.
        devicePin = pin;
        broadcastConnectState(R.string.conn_status_connecting);

        BlendApplication.getInstance().getPp2p().connect(pin);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(logTag, "Creating BlendService");

        binder = new BlendBinder(this);
        executor = Executors.newFixedThreadPool(1);

        // Registers this service's callback with the application; onDestroy removes it.
        BlendApplication.getInstance().setPp2pCallback(new TunnelCallback(this));

        // Listen for user confirmation on the UI
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.blend.pairing.action.CONFIRMED");
        filter.addAction("com.garrobex.blend.pairing.action.RESULT_REQUEST");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // One receiver handles both pairing actions from the UI.
        broadcastManager.registerReceiver(pairingReceiver, filter);

        // Listen for connected and ready
        broadcastManager.registerReceiver(connectedReceiver, new IntentFilter("com.garrobex.blend.blendservice.ACTION_DEVICE_CONNECTED_AND_READY"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(logTag, "Requesting to destroy BlendService");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(pairingReceiver);
        broadcastManager.unregisterReceiver(connectedReceiver);

        // Removes this service's callback from the application so it no longer holds the destroyed
        // service.
        BlendApplication.getInstance().setPp2pCallback(null);
        if (executor != null) {
            // shutdown() lets already queued tasks finish but accepts no new ones.
            executor.shutdown();
        }
        binder = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(logTag, "Requesting to unbind BlendService");
        return super.onUnbind(intent);
    }
}
