/*
 * Feeds login error codes straight into the login screen's error handler and checks the status
 * text it shows and whether the signed-in account survives. The first test hands the same code to
 * the screen online and then offline; the second signs in first, so there is an identity for a
 * code to keep or clear.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garrobex.stubs.SignInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class BbidErrorCodesTest {
    @Rule
    public final AppSession app = new AppSession();

    /**
     * Stops the sign-in stub before launching, so the screen comes up with no server behind it,
     * and settles pending work before any code is handled; the caller restarts the stub at the
     * end.
     */
    private BlendBbidLoginActivity screen() {
        SignInServer.stop();
        BlendBbidLoginActivity screen = (BlendBbidLoginActivity) app.launch(BlendBbidLoginActivity.class);
        app.host.settle();
        return screen;
    }

    @Test
    public void serviceErrorsShowTheNetworkOrConnectMessageAndOthersTheGeneralOne() throws Exception {
        BlendBbidLoginActivity screen = screen();
        // The test expects 50004 to fall back to the general message, while 50012 gets the network
        // one.
        screen.handleLoginError(50004);
        assertEquals(screen.getString(R.string.bbidlogin_error_general), app.text(screen, R.id.bbidlogin_label_status));
        screen.handleLoginError(50012);
        assertEquals(screen.getString(R.string.bbidlogin_error_network), app.text(screen, R.id.bbidlogin_label_status));
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same code 50012 switches to the connect-to-network text and
        // shows the retry link, so connectivity is checked when the code arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.handleLoginError(50012);
        assertEquals(screen.getString(R.string.connect_to_network), app.text(screen, R.id.bbidlogin_label_status));
        assertTrue(app.visible(screen, R.id.bbidlogin_link_retry));
        SignInServer.start();
    }

    @Test
    public void signInAgainCodesStartANewChallengeAndOnlyTheResetCodeClearsTheIdentity() throws Exception {
        app.signIn();
        BlendBbidLoginActivity screen = Robolectric.buildActivity(BlendBbidLoginActivity.class).setup().get();
        // The test expects 50154 to keep the account name and show the connecting text; only 50156
        // clears the name.
        screen.handleLoginError(50154);
        assertEquals("alice", BlendApplication.getInstance().getLoginManager().getAccountName());
        assertEquals(screen.getString(R.string.device_connecting_label), app.text(screen, R.id.bbidlogin_label_status));

        screen.handleLoginError(50156);
        assertNull(BlendApplication.getInstance().getLoginManager().getAccountName());
    }
}
