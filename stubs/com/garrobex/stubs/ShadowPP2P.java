/*
 * Keeps the relay's host and SIP registrations in statics, checked against SignInServer's token
 * owners, and answers device lists, tunnels and pairing from DeviceStandIn instead of a network;
 * initNative ignores every argument but the callback and guid and always returns true. Calls that
 * report back run on one engine thread, so their callbacks arrive in call order, and reset() waits
 * up to ten seconds for that thread to finish before clearing every static.
 */
package com.garrobex.stubs;

import com.garrobex.pp2p.PP2P;
import com.garrobex.pp2p.PP2PCallback;
import com.garrobex.pp2p.PP2PDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the peer-to-peer engine and its relay (libpp2p): keeps the app's host and SIP
 * registrations (checked against the sign-in stand-in's tokens), lists the phones registered to
 * that account, opens a tunnel to a phone of DeviceStandIn with a fresh credential, and computes
 * the pairing values the way the phone does. Callbacks come on engine threads, as from the
 * library.
 */
@Implements(PP2P.class)
public class ShadowPP2P {
    private static volatile PP2PCallback callback;
    private static volatile String clientGuid;
    private static volatile String hostUser;
    /** The token of the last host registration. */
    public static volatile String hostToken;
    private static volatile String sipUser;
    private static volatile String tunnelPin;
    /** Whether the relay is connected (start() called). */
    public static volatile boolean relayConnected;
    /** The last network state the app reported. */
    public static volatile Boolean networkConnected;

    @Implementation
    protected boolean initNative(PP2PCallback cb, String appDataDir, String certBundleFile, String deviceModel,
            String platform, String osVersion, String deviceName, String appVersion, String guid, String bridgeUrl) {
        callback = cb;
        clientGuid = guid;
        return true;
    }

    @Implementation
    protected void startNative() {
        relayConnected = true;
    }

    @Implementation
    protected void refreshHostRegistrationNative(String userGuid, String token, String secret) {
        hostToken = token;
        String user = SignInServer.userForToken(token);
        hostUser = user != null && userGuid != null && userGuid.equals(SignInServer.uidOf(user)) ? user : null;
    }

    @Implementation
    protected void refreshSipRegistrationNative(String userName, String token, String secret) {
        String user = SignInServer.userForToken(token);
        sipUser = user != null && user.equals(userName) ? user : null;
        engine(() -> {
            if (sipUser != null) {
                callback.onSIPRegisterSuccess();
            } else {
                callback.onSIPRegisterFailure(401);
            }
        });
    }

    @Implementation
    protected void removeHostRegistrationNative() {
        hostUser = null;
    }

    @Implementation
    protected void removeSipRegistrationNative() {
        sipUser = null;
    }

    /** Whether the relay holds a host and a SIP registration, and for whom. */
    public static String registeredUser() {
        return hostUser != null && hostUser.equals(sipUser) ? hostUser : null;
    }

    @Implementation
    protected void loadPeerDevicesNative() {
        String user = sipUser;
        engine(() -> {
            if (user == null) {
                callback.onLoadDevicesFail("Not registered with the relay");
                return;
            }
            List<PP2PDevice> list = new ArrayList<>();
            int n = 0;
            for (DeviceStandIn device : DeviceStandIn.all()) {
                n++;
                if (user.equals(device.owner)) {
                    list.add(new PP2PDevice(device.pin, device.name, device.available ? "fd00::" + n : null, "", true));
                }
            }
            callback.onLoadDevicesSuccess(list);
        });
    }

    @Implementation
    protected void connectNative(String devicePin) {
        String user = sipUser;
        engine(() -> {
            DeviceStandIn device = DeviceStandIn.find(devicePin);
            if (user == null) {
                callback.onTunnelConnectFailure(devicePin, -2, 401);
                return;
            }
            if (device == null || !device.available || !user.equals(device.owner)) {
                callback.onTunnelConnectFailure(devicePin, -4, 480);
                return;
            }
            for (int state = 1; state <= 3; state++) {
                callback.onTunnelStateChanged(devicePin, state);
            }
            String credential = DeviceStandIn.randomHex(32);
            DeviceStandIn.openTunnel(device, credential);
            tunnelPin = devicePin;
            callback.onTunnelConnectSuccess(devicePin, credential);
        });
    }

    @Implementation
    protected void disconnectNative() {
        engine(ShadowPP2P::tunnelDropped);
    }

    static void tunnelDropped() {
        String pin = tunnelPin;
        tunnelPin = null;
        DeviceStandIn.closeTunnel();
        if (pin != null && callback != null) {
            callback.onTunnelDisconnect(pin, 0);
        }
    }

    @Implementation
    protected void notifyNetworkConnectivityNative(boolean connected) {
        networkConnected = connected;
    }

    @Implementation
    protected boolean isPairingRequiredNative() {
        DeviceStandIn device = DeviceStandIn.connected();
        return device != null && !device.isPaired(clientGuid);
    }

    @Implementation
    protected String generatePairingNonceNative() {
        return DeviceStandIn.randomHex(DeviceStandIn.NONCE_LENGTH);
    }

    @Implementation
    protected String computePairingValueNative(String spp, String src) {
        return DeviceStandIn.pairingValue(spp, src);
    }

    @Implementation
    protected void acceptPairingNative(boolean accepted) {
        DeviceStandIn device = DeviceStandIn.connected();
        if (device != null) {
            device.clientAcceptedPairing(accepted, clientGuid);
        }
    }

    /** Forgets the registrations, the tunnel and the phones' state between tests. */
    public static void reset() {
        engineThread.shutdown();
        try {
            engineThread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        engineThread = newEngineThread();
        callback = null;
        hostUser = null;
        hostToken = null;
        sipUser = null;
        tunnelPin = null;
        relayConnected = false;
        networkConnected = null;
        DeviceStandIn.reset();
        AndroidHost.current = null;
        ShadowRendererWebView.lastShown = null;
    }

    interface EngineWork {
        void run() throws Exception;
    }

    /** The engine's one thread: its calls and callbacks keep their order. */
    private static ExecutorService engineThread = newEngineThread();

    private static ExecutorService newEngineThread() {
        return Executors.newSingleThreadExecutor(work -> new Thread(work, "pp2p-engine"));
    }

    private static void engine(EngineWork work) {
        engineThread.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
