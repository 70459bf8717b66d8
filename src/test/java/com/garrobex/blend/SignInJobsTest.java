/*
 * Covers sign-in against SignInServer and the engine registration seen in ShadowPP2P: which screen
 * launch opens, error and retry messages, switching user, signing out and token renewal.
 * SignInServer keeps static state across tests, and some tests stop it or shorten its token
 * lifetime, so tearDown puts both back. Screens and texts are awaited through AppSession rather
 * than checked once.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garrobex.ids.LoginActivity;
import com.garrobex.stubs.ShadowPP2P;
import com.garrobex.stubs.SignInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class SignInJobsTest {
    @Rule
    public final AppSession app = new AppSession();

    @After
    public void tearDown() throws Exception {
        SignInServer.tokenLifetime = 3600;
        SignInServer.start();
    }

    @Test
    public void launchOpensSignInWhenSignedOutAndDeviceListWhenSignedIn() {
        app.launch(LaunchActivity.class);
        app.await(LoginActivity.class);

        app.submitSignIn("alice", "secret1");
        app.await(BlendSelectDeviceActivity.class);
        // Once signed in, launching again skips sign-in and leaves the device list on top.
        app.launch(LaunchActivity.class);
        assertTrue(app.host.top() instanceof BlendSelectDeviceActivity);
    }

    @Test
    public void signInRegistersWithTheEngineAndListsTheAccountsDevices() {
        BlendSelectDeviceActivity list = app.signIn();

        // The engine is registered under the signed-in account, and the list shows that account
        // and the phone's name.
        assertEquals("alice", ShadowPP2P.registeredUser());
        assertEquals("alice", app.text(list, R.id.selectdevice_label_username));
        assertEquals("Alice Phone", app.text(list, R.id.selectdevice_label_devicename));
    }

    @Test
    public void wrongPasswordShowsTheGeneralErrorAndRetryStartsAgain() {
        app.launch(LaunchActivity.class);
        app.submitSignIn("alice", "wrong");

        BlendBbidLoginActivity screen = app.await(BlendBbidLoginActivity.class);
        // A rejected password gives the general error, not the network one, with a retry link and
        // no engine registration.
        app.waitForText(screen, R.id.bbidlogin_label_status, screen.getString(R.string.bbidlogin_error_general));
        assertTrue(app.visible(screen, R.id.bbidlogin_link_retry));
        assertNull(ShadowPP2P.registeredUser());

        // Retry returns to the sign-in form, and the right password then reaches the device list.
        screen.findViewById(R.id.bbidlogin_link_retry).performClick();
        app.submitSignIn("alice", "secret1");
        app.await(BlendSelectDeviceActivity.class);
    }

    @Test
    public void unreachableServiceShowsTheNetworkMessage() {
        SignInServer.stop();
        app.launch(LaunchActivity.class);

        BlendBbidLoginActivity screen = app.await(BlendBbidLoginActivity.class);
        app.waitForText(screen, R.id.bbidlogin_label_status, screen.getString(R.string.bbidlogin_error_network));
        assertTrue(app.visible(screen, R.id.bbidlogin_link_retry));
        // With no earlier sign-in, retry is offered but switch user is not.
        assertFalse(app.visible(screen, R.id.bbidlogin_link_switch_user));
    }

    @Test
    public void switchUserClearsTheIdentityAndSignsInAgain() throws Exception {
        app.signIn();
        // A returning user whose cached properties have expired, with the service down.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        SignInServer.stop();
        app.launch(BlendBbidLoginActivity.class);
        BlendBbidLoginActivity screen = app.await(BlendBbidLoginActivity.class);
        app.waitForText(screen, R.id.bbidlogin_label_status, screen.getString(R.string.bbidlogin_error_network));
        // For a returning user the same network error also offers switch user.
        assertTrue(app.visible(screen, R.id.bbidlogin_link_switch_user));

        // The server runs again before the click so the new sign-in screen can reach it; the click
        // clears the engine registration and the stored account name.
        SignInServer.start();
        screen.findViewById(R.id.bbidlogin_link_switch_user).performClick();
        app.await(LoginActivity.class);
        assertNull(ShadowPP2P.registeredUser());
        assertNull(BlendApplication.getInstance().getLoginManager().getAccountName());
    }

    @Test
    public void signOutClearsTheIdentityAndShowsTheSignInScreen() {
        BlendSelectDeviceActivity list = app.signIn();

        list.findViewById(R.id.selectdevice_logout_link).performClick();
        app.await(LoginActivity.class);
        assertNull(ShadowPP2P.registeredUser());
        assertFalse(BlendApplication.getInstance().getLoginManager().isAuthenticated());
    }

    @Test
    public void tokensAreFetchedAgainBeforeExpiryAndRetriedWhileTheNetworkIsDown() {
        // 4 s tokens are cached for 3 s and fetched again 3 s after they arrive.
        SignInServer.tokenLifetime = 4;
        app.launch(LaunchActivity.class);
        app.submitSignIn("alice", "secret1");
        assertTrue(app.host.waitFor(() -> ShadowPP2P.hostToken != null, AppSession.WAIT));
        String first = ShadowPP2P.hostToken;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No network plus a clock 10 minutes ahead makes a renewal due while no fetch can succeed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        // For 5000 ms the token must stay the same.
        assertFalse(app.host.waitFor(() -> !first.equals(ShadowPP2P.hostToken), 5000));
        shadowOf(connectivity).setDefaultNetworkActive(true);
        // A connected Wi-Fi network lets the pending retry fetch a new token, and the engine stays
        // registered.
        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertTrue(app.host.waitFor(() -> !first.equals(ShadowPP2P.hostToken), AppSession.WAIT));
        assertNotNull(ShadowPP2P.registeredUser());
    }
}
