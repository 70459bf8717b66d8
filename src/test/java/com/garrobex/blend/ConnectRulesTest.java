/*
 * Checks single rules of the connection code without running a whole connection: how the client id
 * is derived, how broker statuses, discovery XML, pairing socket events and device login replies
 * become results, and how a saved device order is applied. Results the code broadcasts are caught
 * by a local receiver registered through listen and read back with last. Pairing sessions and the
 * login task are driven through their callbacks, with reflection reaching the private state and
 * method they need.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.device.DeviceDiscoveryInfo;
import com.garrobex.blend.devicelogin.LoginToDeviceTask;
import com.garrobex.blend.pairing.PairingError;
import com.garrobex.blend.pairing.PairingListener;
import com.garrobex.blend.pairing.PairingSession;
import com.garrobex.blend.probe.ProbeResult;
import com.garrobex.blend.util.DeviceOrder;
import com.garrobex.pp2p.PP2PDevice;
import com.garrobex.pp2p.SystemUtils;

import org.eclipse.jetty.websocket.WebSocket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class ConnectRulesTest {
    @Rule
    public final AppSession app = new AppSession();

    /**
     * Per broadcast, holds the connect error message extra when present and the action name
     * otherwise, in arrival order.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Registers a new receiver on the app's local broadcast manager for all the given actions.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.garrobex.blend.blendservice.KEY_CONNECT_ERROR_MGS");
                received.add(message != null ? message : intent.getAction());
            }
        }, filter);
    }

    private String last() {
        // Local broadcasts reach the receiver through the main looper, so it is idled first; if
        // nothing has arrived, the empty list makes the get throw.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    @Test
    public void theClientIdComesFromTheSerialWhenTheWifiAddressIsHidden() {
        // This host's Wi-Fi reports only the fixed placeholder address.
        assertEquals(String.format("%040X", new BigInteger(1, SystemUtils.sha1(Build.SERIAL.getBytes()))),
                SystemUtils.computeDeviceId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void brokerStatusesMapToTheirMessages() {
        listen("com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED");
        // The service is only created, not started or bound, and its response handler is called
        // directly.
        BlendService service = Robolectric.buildService(BlendService.class).create().get();
        Context context = RuntimeEnvironment.getApplication();

        // Expected mapping: 504 gives the internal server error text, 598 disabled, 500 the
        // unexpected response text, and a socket timeout with status 0 not responding.
        service.handleAuthResponse(new ProbeResult(null, 504), true);
        assertEquals(context.getString(R.string.device_connecting_internal_server_err), last());
        service.handleAuthResponse(new ProbeResult(null, 598), true);
        assertEquals(context.getString(R.string.device_connecting_disabled), last());
        service.handleAuthResponse(new ProbeResult(null, 500), true);
        assertEquals(context.getString(R.string.device_connecting_unexpected_response), last());
        service.handleAuthResponse(new ProbeResult(null, new java.net.SocketTimeoutException(), 0, 1), true);
        assertEquals(context.getString(R.string.device_connecting_not_responding), last());
    }

    private static DeviceDiscoveryInfo discovery(String xml) {
        return new DeviceDiscoveryInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void discoveryFlagsAreTrueOnlyForOneAndMissingOnesTakeTheirDefaults() {
        // Only the literal 1 counts as true. The FuseEnabled of 0 sits inside Other, not directly
        // under DeviceCharacteristics, so it is ignored and the flag keeps its default of true,
        // while BlendPolicy yes reads as false.
        DeviceDiscoveryInfo info = discovery("<RimTabletResponse><DeviceCharacteristics><Other><FuseEnabled>0"
                + "</FuseEnabled></Other><FuseInstalled>1</FuseInstalled><BlendPolicy>yes</BlendPolicy>"
                + "</DeviceCharacteristics></RimTabletResponse>");
        assertTrue(info.isParsed());
        assertTrue(info.isFuseInstalled());
        assertTrue(info.isFuseEnabled());
        assertFalse(info.isBlendPolicy());

        // With Other as the root instead of RimTabletResponse, even FuseInstalled 1 is not taken,
        // and both flags read false.
        info = discovery("<Other><DeviceCharacteristics><FuseInstalled>1</FuseInstalled></DeviceCharacteristics></Other>");
        assertFalse(info.isFuseInstalled());
        assertFalse(info.isFuseEnabled());
    }

    /**
     * The last result given to the listener and every message the fake connection was asked to
     * send, shared by all sessions one test opens.
     */
    private PairingError pairingResult;
    private final List<String> sent = new ArrayList<>();

    private PairingSession openPairing() {
        PairingSession session = new PairingSession(new PairingListener() {
            @Override
            public void onVerificationCode(String verificationCode) {
            }

            @Override
            public void onPairingResult(PairingError status) {
                pairingResult = status;
            }
        });
        // As startPairing leaves it before the socket opens.
        ReflectionHelpers.setField(session, "status", PairingError.ERROR_NONE);
        // A dynamic proxy takes the socket connection's place: it records each sendMessage
        // argument and answers true to boolean methods and null to the rest.
        session.onOpen((WebSocket.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebSocket.Connection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendMessage")) {
                        sent.add((String) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        return session;
    }

    @Test
    public void pairingRejectsOtherProtocolsAndMapsTheDevicesCloseCodes() {
        // A message claiming protocol 1 is answered with error 4111.
        openPairing().onMessage("{\"protocol\":1,\"command\":\"exchange\"}");
        assertTrue(sent.get(0).contains("\"error\":4111"));

        PairingSession session = openPairing();
        // Close code 4501 maps to server disallowed, a normal 1000 close before any code to
        // disconnected, and a 1000 close after the pairfail message to deprecated protocol, so the
        // result depends on what arrived before the close.
        session.onClose(4501, "disallowed");
        assertEquals(PairingError.ERROR_SERVER_DISALLOWED, pairingResult);

        openPairing().onClose(1000, "before any code");
        assertEquals(PairingError.ERROR_DISCONNECTED, pairingResult);

        session = openPairing();
        session.onMessage("pairfail");
        session.onClose(1000, null);
        assertEquals(PairingError.ERROR_DEPRECATED_PROTOCOL, pairingResult);
    }

    private String loginResult(String reply) {
        // Builds the task without running it and calls its private handleResponse with one reply,
        // then reads the last broadcast with the action prefix stripped.
        LoginToDeviceTask task = new LoginToDeviceTask("pw", false, "credential",
                RuntimeEnvironment.getApplication(), false, new Bundle());
        ReflectionHelpers.callInstanceMethod(task, "handleResponse", ReflectionHelpers.ClassParameter.from(String.class, reply));
        return last().replace("com.garrobex.blend.DeviceLoginBroadcast.", "");
    }

    @Test
    public void loginRepliesMapToResultsByErrorAndAttempts() {
        listen("com.garrobex.blend.DeviceLoginBroadcast.INVALID_PASSWORD",
                "com.garrobex.blend.DeviceLoginBroadcast.MAX_ATTEMPTS",
                "com.garrobex.blend.DeviceLoginBroadcast.GENERAL_LOGIN_FAILURE",
                "com.garrobex.blend.DeviceLoginBroadcast.ADARP_LOGIN_FAILED",
                "com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_FAILED",
                "com.garrobex.blend.DeviceLoginBroadcast.PASSWORD_LOGIN_SUCCESS");
        // Error 1 is an invalid password while currentAttempt 5 is within remoteAttempts 5, and
        // becomes max attempts at 6; error 3 is max attempts whatever the counts; error 7 is a
        // general failure.
        assertEquals("INVALID_PASSWORD", loginResult("{\"error\":1,\"currentAttempt\":5,\"remoteAttempts\":5}"));
        assertEquals("MAX_ATTEMPTS", loginResult("{\"error\":1,\"currentAttempt\":6,\"remoteAttempts\":5}"));
        assertEquals("MAX_ATTEMPTS", loginResult("{\"error\":3,\"currentAttempt\":2,\"remoteAttempts\":5}"));
        assertEquals("GENERAL_LOGIN_FAILURE", loginResult("{\"error\":7,\"currentAttempt\":2}"));
        // Error 0 succeeds only with both a token and a timeout; with corp liable and ADARP set
        // instead it is the ADARP failure, and error 1 with no attempt counts is a plain password
        // failure.
        assertEquals("ADARP_LOGIN_FAILED", loginResult("{\"error\":0,\"isCorpLiable\":true,\"isAdarp\":true}"));
        assertEquals("PASSWORD_LOGIN_FAILED", loginResult("{\"error\":1}"));
        assertEquals("PASSWORD_LOGIN_FAILED", loginResult("{\"error\":0,\"token\":\"t\"}"));
        assertEquals("PASSWORD_LOGIN_SUCCESS", loginResult("{\"error\":0,\"token\":\"t\",\"timeout\":60}"));
    }

    @Test
    public void savedOrderComesFirstForReachableDevicesAndUnreachableOnesGoLast() {
        PP2PDevice a = new PP2PDevice("A", "a", "fd00::1", "", true);
        PP2PDevice b = new PP2PDevice("B", "b", null, "", true);
        PP2PDevice c = new PP2PDevice("C", "c", "fd00::3", "", true);
        PP2PDevice d = new PP2PDevice("D", "d", "fd00::4", "", true);

        // Preference D; B; X puts D first, then A and C in list order; B goes last despite being
        // preferred because it has no address; X matches no device and the trailing separator adds
        // nothing.
        List ordered = DeviceOrder.applyPreferredOrder(new ArrayList<>(Arrays.asList(a, b, c, d)), "D; B; X; ");
        assertEquals(Arrays.asList(d, a, c, b), ordered);
        // With no saved order, the devices that have an address keep their order and B still moves
        // to the end.
        assertEquals(Arrays.asList(a, c, b), DeviceOrder.applyPreferredOrder(new ArrayList<>(Arrays.asList(b, a, c)), null));
    }
}
