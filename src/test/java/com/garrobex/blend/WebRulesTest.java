/*
 * Tests three rules directly, with no session running: BridgeRequestToken gives its token only to
 * pages on the local 2708 root, BackPressHandler chooses an action by the current page, and
 * VersionValidator compares saved web-cache values with current ones. The back tests record each
 * callback in calls, an instance field JUnit creates fresh for each test.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrobex.blend.e.BridgeRequestToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {

    @Test
    public void onlyPhonePagesGetTheBridgeTokenAndOnlyThatTokenMatches() {
        BridgeRequestToken bridge = new BridgeRequestToken();
        // No token is issued yet, so -1 matches nothing; -2 answers a page on another host or on
        // port 27080, and -1 a request with the wrong message.
        assertFalse(bridge.matchesToken(-1));
        assertEquals(-2, bridge.getBridgeToken("http://example.org/blendcore", "blend:secure.bridge.request"));
        assertEquals(-2, bridge.getBridgeToken("http://127.0.0.1:27080/blendcore", "blend:secure.bridge.request"));
        assertEquals(-1, bridge.getBridgeToken("http://127.0.0.1:2708/blendcore", "other"));

        // Once issued, the same token goes to any page under the root, and only that exact value
        // matches.
        int token = bridge.getBridgeToken("http://127.0.0.1:2708/blendcore/messages", "blend:secure.bridge.request");
        assertTrue(token >= 0);
        assertEquals(token, bridge.getBridgeToken("http://127.0.0.1:2708/blendcore", "blend:secure.bridge.request"));
        assertTrue(bridge.matchesToken(token));
        assertFalse(bridge.matchesToken(token + 1));
    }

    private final List<String> calls = new ArrayList<>();

    /**
     * Runs BackPressHandler on a new activity with callbacks that log each action to calls and
     * report url as the current page.
     */
    private void back(String url) {
        ConnectionCallbacks page = new ConnectionCallbacks() {
            public void exit() { calls.add("exit"); }
            public void cancelExit() { calls.add("cancel"); }
            public void loadDashboard() { calls.add("reload root"); }
            public String getDashboardUrl() { return "http://127.0.0.1:2708/blendcore"; }
            public String getCurrentUrl() { return url; }
            public void fileManagerBack() { calls.add("file manager back"); }
            public void showLoginPrompt() { calls.add("login prompt"); }
            public void showErrorReport() { calls.add("error report"); }
        };
        new BackPressHandler().handleBackPress(Robolectric.buildActivity(Activity.class).setup().get(), page);
    }

    @Test
    public void theBackKeyActsByTheKindOfPage() {
        back(null);
        back("about:blank");
        back("http://127.0.0.1:2708/blendcore/filemanager#/shared");
        back("http://127.0.0.1:2708/blendcore/messages/index.html");
        // Null and about:blank exit, a file manager page goes back inside it, and any other page
        // under the root reloads the root.
        assertEquals(List.of("exit", "exit", "file manager back", "reload root"), calls);

        // On the root itself a dialog shows and no callback runs, so calls stays at four.
        back("http://127.0.0.1:2708/blendcore");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, calls.size());
    }

    @Test
    public void theWebCacheStaysValidOnlyForTheSameVersionLanguageAndRegion() {
        VersionValidator saved = new VersionValidator("1.0", "en-US", "US");
        assertEquals(ValidationResult.VALID, saved.validate("1.0", "en-US", "US"));
        assertEquals(ValidationResult.VALID_VERSIONCHANGE, saved.validate("1.1", "en-US", "US"));
        assertEquals(ValidationResult.VALID_LANGUAGECHANGE, saved.validate("1.0", "fr-FR", "US"));
        // Each value is compared on its own; a null region against the saved US counts as a region
        // change.
        assertEquals(ValidationResult.VALID_REGIONCHANGE, saved.validate("1.0", "en-US", null));
    }
}
