/*
 * Drives the public IDS calls through a Robolectric app held by the AppSession rule, with
 * SignInServer answering sign-in requests and ShadowRendererWebView showing web pages. Callbacks
 * record short strings in results, and await keeps stepping the app's host until the expected
 * string arrives or AppSession.WAIT runs out. Success, failure and notifier codes all end up in
 * that one list, so each test waits for exactly the string it expects.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.garrobex.blend.AppSession;
import com.garrobex.blend.BlendBbidLoginActivity;
import com.garrobex.blend.R;
import com.garrobex.blend.BlendSelectDeviceActivity;
import com.garrobex.blend.LaunchActivity;
import com.garrobex.stubs.ShadowRendererWebView;
import com.garrobex.stubs.SignInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class IdsCallsTest {
    private static final String SIP = "urn:bbid:v1:sipalaska";

    @Rule
    public final AppSession app = new AppSession();

    private final List<String> results = new CopyOnWriteArrayList<>();
    private final IFailureCallback failure = (id, result, info) -> results.add("failure " + result);

    private void await(String result) {
        assertTrue(results + " lacks " + result, app.host.waitFor(() -> results.contains(result), AppSession.WAIT));
    }

    @Test
    public void manageAccountRunsItsWebFlowAndReportsSuccess() {
        app.signIn();
        IDS.ids_manage_identity(null, 0, (id, level) -> results.add("managed " + level), failure, new RequestId());
        // The page counts as shown only once it names the signed-in account; submitting its form
        // ends the flow with level 1.
        assertTrue(app.host.waitFor(() -> ShadowRendererWebView.lastShown != null
                && ShadowRendererWebView.lastShown.pageText().contains("Account alice"), AppSession.WAIT));
        ShadowRendererWebView.lastShown.submitForm();
        await("managed 1");
    }

    @Test
    public void aTokenIsClearedWithABackoffAndTheIdentityClearsEverything() {
        app.signIn();
        TokenResponseData held = new TokenResponseData();
        // Right after sign-in the token is already cached, and a cache hit returns 0.
        assertEquals(0, IDS.ids_get_token_from_cache(null, "BBIDAuthN_1", SIP, held, new RequestId()));

        IDS.ids_clear_token(null, "BBIDAuthN_1", SIP, (id, result) -> results.add("cleared " + result), failure, new RequestId());
        await("cleared 1");
        // After the clear the cached token is gone, so the lookup returns a nonzero code.
        assertNotEquals(0, IDS.ids_get_token_from_cache(null, "BBIDAuthN_1", SIP, new TokenResponseData(), new RequestId()));
        IDS.ids_clear_token(null, "BBIDAuthN_1", SIP, (id, result) -> results.add("cleared again"), failure, new RequestId());
        // A second clear right away fails with 50150 through the failure callback, the same code
        // IdsRulesTest puts on the blocked list for a backoff.
        await("failure 50150");

        assertEquals(0, IDS.ids_clear_identity());
        PropertyResponseData properties = new PropertyResponseData();
        IDS.ids_get_properties_from_cache(null, 0, new String[] {"urn:bbid:username"}, properties, new RequestId());
        // With no identity left, the property lookup reports 50154 in the response's errorCode.
        assertEquals(50154, properties.errorCode);
    }

    @Test
    public void aRunningSignInCanBeCancelled() {
        app.launch(LaunchActivity.class);
        app.await(LoginActivity.class);
        IDS.ids_cancel_challenge();
        // Cancelling while LoginActivity waits for input brings BlendBbidLoginActivity up, and its
        // status label must then show the general error text.
        BlendBbidLoginActivity screen = app.await(BlendBbidLoginActivity.class);
        assertTrue(app.host.waitFor(() -> screen.getString(R.string.bbidlogin_error_general).equals(
                ((TextView) screen.findViewById(R.id.bbidlogin_label_status)).getText().toString()), AppSession.WAIT));
    }

    @Test
    public void registeredNotifiersHearTheFirstSignInAndTheSignOut() {
        // Registered before any sign-in, the notifier hears 50500 for the sign-in and 50004 when
        // the identity is cleared.
        IDS.ids_register_notifier(null, "test", 0, 0, "test", (type, subject, code) -> results.add("notified " + code));
        app.signIn();
        await("notified 50500");
        IDS.ids_clear_identity();
        await("notified 50004");
    }

    @Test
    public void tokenAndPropertiesComeFromTheCacheWithoutARequest() {
        app.signIn();
        // With the server down any request would fail, so passing proves both answers came from
        // the cache.
        SignInServer.stop();
        try {
            TokenResponseData token = new TokenResponseData();
            assertEquals(0, IDS.ids_get_token_from_cache(null, "BBIDAuthN_1", SIP, token, new RequestId()));
            assertEquals("alice", SignInServer.userForToken(token.token));
            PropertyResponseData properties = new PropertyResponseData();
            assertEquals(0, IDS.ids_get_properties_from_cache(null, 0, new String[] {"urn:bbid:username"}, properties, new RequestId()));
            assertEquals("alice", properties.properties[0].value);
        } finally {
            try {
                // Later tests need the server again; a checked exception from start is wrapped
                // because the test declares none.
                SignInServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void emailConfirmationIsRequestedAndEcoIdsHashStably() {
        app.signIn();
        IDS.ids_challenge(null, 1, (id, level) -> results.add("confirmed " + level), failure, new RequestId());
        await("confirmed 1");

        assertEquals(IDS.hashEcoId("1001"), IDS.hashEcoId("1001"));
        assertNotEquals(IDS.hashEcoId("1001"), IDS.hashEcoId("1002"));
        assertNull(IDS.hashEcoId(""));
    }

    @Test
    public void theIntentDrivenSignInStartsTheNextIntentWithItsResult() {
        app.launch(LaunchActivity.class);
        app.submitSignIn("alice", "secret1");
        app.await(BlendSelectDeviceActivity.class);
        // The first sign-in only brings the app into a signed-in state; clearing launched leaves
        // the check below to see only what the second sign-in starts.
        app.host.launched.clear();

        Intent next = new Intent().setClassName("com.garrobex.blend", BlendSelectDeviceActivity.class.getName());
        app.host.launch(new Intent().setClassName("com.garrobex.blend", LoginActivity.class.getName())
                .putExtra("IDS_NEXT_INTENT", next));
        app.submitSignIn("alice", "secret1");
        assertTrue(app.host.waitFor(() -> app.host.launched.contains(BlendSelectDeviceActivity.class), AppSession.WAIT));
        // The extra keeps the IDS_ACTIVTY_RESULT spelling; -1 would mean it was never put, and 0
        // is what the successful sign-in passes on.
        assertEquals(0, app.host.top().getIntent().getIntExtra("IDS_ACTIVTY_RESULT", -1));
    }
}
