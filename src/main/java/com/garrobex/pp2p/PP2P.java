package com.garrobex.pp2p;

import android.util.Log;

import com.garrobex.blend.R;

import java.io.File;
import java.io.IOException;

/**
 * Java side of the native pp2p engine. Each public method forwards its arguments unchanged to a
 * native method of the same name with a Native suffix.
 */
public class PP2P {

    private static final String TAG = PP2P.class.getSimpleName();

    private String clientGuid;

    public String computePairingValue(final String localNonce, final String remoteNonce) {
        return computePairingValueNative(localNonce, remoteNonce);
    }

    /**
     * Starts the connect operation to the ICRS server.
     */
    public void start() {
        startNative();
    }

    /**
     * Starts the connect operation to the specified device.
     *
     * @param devicePin
     *            The PIN of the device to connect to.
     */
    public void connect(final String devicePin) {
        connectNative(devicePin);
    }

    /**
     * Starts the registration operation with the ICRS server.
     *
     * @param userGuid
     *            The BBID user GUID.
     * @param token
     *            The BBID token for the ICRS server.
     * @param tokenSecret
     *            The secret that came with the token.
     */
    public void refreshHostRegistration(final String userGuid, final String token,
            final String tokenSecret) {
        refreshHostRegistrationNative(userGuid, token, tokenSecret);
    }

    public void notifyNetworkConnectivity(boolean connectivity) {
        notifyNetworkConnectivityNative(connectivity);
    }

    /**
     * Initializes the PP2P engine.
     *
     * @param deviceInfo
     *            Object containing information that describes the device being
     *            run on, provides parts required to initialize PP2P.
     * @param callback
     *            The callback that will be called as a result of running various
     *            commands in the PP2P engine.
     * @return True if initialization was successful, otherwise false.
     */
    public boolean initialize(
            final DeviceInfo deviceInfo,
            PP2PCallback callback) {
        clientGuid = deviceInfo.getClientGuid();

        final File filesDir = deviceInfo.getContext().getFilesDir();
        final File certBundle = new File(filesDir, "certbundle.pem");
        // A failure here, in the resource copy, or a files directory with no parent makes
        // initialize return false without calling into the engine.
        if (filesDir == null) {
            return false;
        }

        try {
            // The bundle is copied from the raw resource on every initialize, replacing any
            // earlier copy, so the engine can read it by absolute path.
            SystemUtils.copyRawResource(deviceInfo.getContext(), R.raw.certbundle, certBundle);
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy certbundle.pem", e);
            return false;
        }

        // The engine is given the parent of the files directory, the app data directory, not the
        // files directory itself.
        final File appDataDir = filesDir.getParentFile();
        if (appDataDir != null) {
            final String appDataDirStr = appDataDir.getAbsolutePath();

            // The result is whatever the engine reports. The client GUID passed here matches the
            // one read earlier, because getClientGuid stores the value on its first call and
            // returns that stored value afterwards.
            return initNative(
                    callback,
                    appDataDirStr,
                    certBundle.getAbsolutePath(),
                    deviceInfo.getDeviceModel(),
                    deviceInfo.getPlatform(),
                    deviceInfo.getOsVersion(),
                    deviceInfo.getDeviceName(),
                    deviceInfo.getAppVersion(),
                    deviceInfo.getClientGuid(),
                    deviceInfo.getBridgeUrl()
                    );
        }

        // Reached only when the files directory has no parent.
        return false;
    }

    /**
     * Logs off the ICRS server.
     */
    public void disconnect() {
        disconnectNative();
    }

    /**
     * Starts the SIP registration process with the ICRS server.
     *
     * @param accountName
     *            The BBID account name.
     * @param token
     *            The BBID token for the SIP server.
     * @param tokenSecret
     *            The secret that came with the token.
     */
    public void refreshSipRegistration(final String accountName, final String token, final String tokenSecret) {
        refreshSipRegistrationNative(accountName, token, tokenSecret);
    }

    public void acceptPairing(final boolean isAccepted) {
        acceptPairingNative(isAccepted);
    }

    public void removeHostRegistration() {
        removeHostRegistrationNative();
    }

    public void removeSipRegistration() {
        removeSipRegistrationNative();
    }

    public void loadPeerDevices() {
        loadPeerDevicesNative();
    }

    public boolean isPairingRequired() {
        return isPairingRequiredNative();
    }

    public String generatePairingNonce() {
        return generatePairingNonceNative();
    }

    private native boolean initNative(
            final PP2PCallback callback,
            final String appDataDir,
            final String certBundleFile,
            final String deviceModel,
            final String platform,
            final String osVersion,
            final String deviceName,
            final String appVersion,
            final String clientGuid,
            final String bridgeUrl);

    private native String generatePairingNonceNative();

    private native String computePairingValueNative(String localNonce, String remoteNonce);

    private native void disconnectNative();

    private native void notifyNetworkConnectivityNative(boolean connected);

    private native void connectNative(final String devicePin);

    private native void refreshHostRegistrationNative(final String userGuid, final String token,
            final String tokenSecret);

    private native void startNative();

    private native void refreshSipRegistrationNative(final String accountName, final String token,
            final String tokenSecret);

    private native void acceptPairingNative(boolean isAccepted);

    private native void removeHostRegistrationNative();

    private native void removeSipRegistrationNative();

    private native void loadPeerDevicesNative();

    private native boolean isPairingRequiredNative();

    static {
        // Runs on first use of the class. If the library cannot be loaded, UnsatisfiedLinkError is
        // thrown and no native method is reachable.
        System.loadLibrary("pp2p");
    }
}
