package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.garrobex.blend.devicelogin.DevicePasswordLoginActivity;
import com.garrobex.blend.pairing.PairingActivity;
import com.garrobex.pp2p.PP2PDevice;
import com.garrobex.stubs.DeviceStandIn;
import com.garrobex.stubs.ShadowRendererWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class ConnectJobsTest {
    private static final String WORK_PHONE = "2A3B4C5E";

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void theDeviceListShowsTwoDevicesAPageAndUnavailableOnesCannotBeTapped() {
        BlendSelectDeviceActivity list = app.signIn();

        // The pager's adapter is expected to report 2 and the page indicator to be visible.
        assertEquals(2, ((ViewPager) list.findViewById(R.id.selectdevice_pager)).getAdapter().getCount());
        assertTrue(app.visible(list, R.id.selectdevice_page_indicator));
        // Tapping a device that is unavailable must start nothing, so after settling the same list
        // instance is still on top.
        app.tap(list, "Alice Old Phone");
        app.host.settle();
        assertSame(list, app.host.top());
    }

    @Test
    public void aFailedDeviceLoadShowsTheNoneMessage() {
        app.signIn();
        // Clearing the cached devices and the SIP registration leaves the freshly launched list
        // nothing to load, so it must end on the none message with the progress spinner hidden.
        BlendApplication.getInstance().getDevices().clear();
        BlendApplication.getInstance().getPp2p().removeSipRegistration();

        BlendSelectDeviceActivity list = (BlendSelectDeviceActivity) app.launch(BlendSelectDeviceActivity.class);
        app.waitForText(list, R.id.selectdevice_label_title, list.getString(R.string.select_device_none_message));
        assertFalse(app.visible(list, R.id.selectdevice_progress));
    }

    @Test
    public void aRefusingDeviceShowsItsMessageAndBackCancels() {
        BlendSelectDeviceActivity list = app.signIn();
        DeviceStandIn.find(WORK_PHONE).set("fuseInstalled", "0");

        app.tap(list, "Alice Work Phone");
        ConnectToDeviceActivity connect = app.await(ConnectToDeviceActivity.class);
        app.waitForText(connect, R.id.connect_label_error, connect.getString(R.string.device_connecting_not_installed));
        assertEquals(connect.getString(R.string.conn_status_establishing), app.text(connect, R.id.connect_label_status));
        assertNotNull(app.host.service(BlendService.class));

        // Back from the connect screen cancels and returns to the very same list instance.
        app.host.back();
        assertSame(list, app.await(BlendSelectDeviceActivity.class));
    }

    @Test
    public void theFirstConnectionPairsAndTheNextOneDoesNot() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        app.tap(list, "Alice Work Phone");
        PairingActivity pairing = app.await(PairingActivity.class);
        assertTrue(app.host.waitFor(() -> DeviceStandIn.connected().pairingCode() != null, AppSession.WAIT));
        assertEquals(DeviceStandIn.connected().pairingCode(), app.text(pairing, R.id.pairing_label_pairingcode));
        app.tap(pairing, "Yes");
        DeviceStandIn.connected().answerPairing(true);

        WebViewActivity session = app.await(WebViewActivity.class);
        // The session activity's intent must carry the device, whose pin identifies the work
        // phone, plus a credential and an auth cookie.
        Intent started = session.getIntent();
        assertEquals(WORK_PHONE, ((PP2PDevice) started.getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE")).pin());
        assertNotNull(started.getStringExtra("com.garrobex.blend.intent.extra.CREDENTIAL"));
        assertNotNull(started.getStringExtra("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE"));
        // The device last connected moves to the front of the list.
        assertEquals(WORK_PHONE, ((PP2PDevice) BlendApplication.getInstance().getDevices().get(0)).pin());

        session.finish();
        app.await(BlendSelectDeviceActivity.class);
        // Clearing the launch record lets the check below see only what the second connection
        // launched; having paired once, it must skip the pairing screen.
        app.host.launched.clear();
        app.connect(list, "Alice Work Phone");
        assertFalse(app.host.launched.contains(PairingActivity.class));
    }

    @Test
    public void declinedOrRejectedPairingEndsTheConnection() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        app.tap(list, "Alice Work Phone");
        // Saying no on this side returns to the list; the second half has the device reject
        // instead, which ends on the pairing-failed error on the connect screen.
        app.tap(app.await(PairingActivity.class), "No");
        assertSame(list, app.await(BlendSelectDeviceActivity.class));

        app.tap(list, "Alice Work Phone");
        app.await(PairingActivity.class);
        assertTrue(app.host.waitFor(() -> DeviceStandIn.connected().pairingCode() != null, AppSession.WAIT));
        DeviceStandIn.connected().answerPairing(false);
        ConnectToDeviceActivity connect = app.await(ConnectToDeviceActivity.class);
        app.waitForText(connect, R.id.connect_label_error, connect.getString(R.string.device_connecting_pairing_failed));
    }

    @Test
    public void thePasswordScreenCountsAttemptsAndRememberMeSkipsItNextTime() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        app.pair(list, "Alice Phone");
        DevicePasswordLoginActivity login = app.await(DevicePasswordLoginActivity.class);
        // The instruction shows attempts as current of maximum, here 1 of 5 before anything is
        // sent.
        assertEquals(login.getString(R.string.device_loginscreen_enterpassword, 1, 5),
                app.text(login, R.id.loginsrceen_label_instruction));

        // A wrong password shows the invalid message and advances the count to 2 of 5.
        app.type(login, R.id.loginsrceen_password, "0000");
        app.tap(login, "Submit");
        app.waitForText(login, R.id.loginsrceen_label_status, login.getString(R.string.device_loginscreen_invalidpassword));
        assertEquals(login.getString(R.string.device_loginscreen_enterpassword, 2, 5),
                app.text(login, R.id.loginsrceen_label_instruction));

        app.type(login, R.id.loginsrceen_password, "1234");
        // Ticking remember me with the right password means the next connection to this device
        // goes straight through without the password screen.
        app.tap(login, "Remember me");
        app.tap(login, "Submit");
        app.await(WebViewActivity.class).finish();
        app.await(BlendSelectDeviceActivity.class);

        app.host.launched.clear();
        app.connect(list, "Alice Phone");
        assertFalse(app.host.launched.contains(DevicePasswordLoginActivity.class));
    }

    @Test
    public void tooManyWrongPasswordsStopTheLoginAndSwitchDeviceGoesBack() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        DeviceStandIn.find("2A3B4C5D").set("maxAttempts", "2");
        app.pair(list, "Alice Phone");
        DevicePasswordLoginActivity login = app.await(DevicePasswordLoginActivity.class);
        for (int i = 0; i < 2; i++) {
            app.type(login, R.id.loginsrceen_password, "0000");
            app.tap(login, "Submit");
            app.host.settle();
        }
        app.waitForText(login, R.id.loginsrceen_label_error_message,
                login.getString(R.string.device_loginscreen_attempts_exceeded));

        // Switch device leaves the password screen for the original list.
        app.tap(login, "Switch device");
        assertSame(list, app.await(BlendSelectDeviceActivity.class));
    }

    @Test
    public void aDroppedTunnelShowsTheDisconnectScreenAndReconnectReloadsThePage() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        app.pair(list, "Alice Work Phone");
        WebViewActivity session = app.await(WebViewActivity.class);

        // Dropping the tunnel brings up the disconnect screen; Reconnect must resume the same
        // session activity and load the core page again, while Done after a second drop returns to
        // the list.
        DeviceStandIn.dropTunnel();
        app.tap(app.await(DisconnectActivity.class), "Reconnect");
        assertSame(session, app.await(WebViewActivity.class));
        ShadowRendererWebView page = Shadow.extract(session.webView);
        assertTrue(app.host.waitFor(() -> "http://127.0.0.1:2708/blendcore".equals(page.currentUrl()), AppSession.WAIT));

        DeviceStandIn.dropTunnel();
        app.tap(app.await(DisconnectActivity.class), "Done");
        assertSame(list, app.await(BlendSelectDeviceActivity.class));
    }
}
