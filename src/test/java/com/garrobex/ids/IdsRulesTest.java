/*
 * Checks the rules behind IDS requests with no server involved: the token secret and signature
 * built from server entropy and a client nonce, the request and token backoffs of
 * BlockedTokenList, claim filling in GetPropertiesRequestHelper, and early expiry in
 * TokenTempCache. Time moves through ShadowSystemClock, so backoffs and expiries are crossed
 * without sleeping.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.blend.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class IdsRulesTest {
    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void requestsAndRepliesAreSignedWithTheKeyFromServerEntropyAndNonce() throws Exception {
        // Expected values from an independent P_SHA256 / HMAC-SHA256 computation.
        byte[] key = CryptoUtils.createTokenSecret("AAOUQcKWAjlOICtPVF3QEyQEBmHSUZHGCWpkAhzeDp3", "client-nonce");
        // The key and the signature are compared as URL-safe Base64 without padding, as the '-'
        // and '_' and the missing '=' in the expected strings show.
        assertEquals("QyeolXawDFOC0zia9V0Fjv34LVhB1OoDANUEQh6riV0", StringUtils.encodeBase64(key));
        assertEquals("hRDhNhdl1ICOAYXE2RWS1Y4Mcdh3sJHLE-2AbWMBM_0",
                CryptoUtils.computeSignature("StandInClient42:guid:entropy:redirect_uri=x", key));
    }

    @Test
    public void serverErrorsBlockAllRequestsForTheBackoffTime() {
        BlockedTokenList blocked = IDS.getBlockedTokens();
        assertEquals(0, blocked.isRequestBlocked(1));

        blocked.addRequestBackoff(1, 503);
        // While the backoff lasts, a later request with another first argument gets the same 503.
        assertEquals(503, blocked.isRequestBlocked(2));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        // 301 s is enough for the backoff to end.
        assertEquals(0, blocked.isRequestBlocked(3));

        blocked.setRequestBackoffConfig("0");
        blocked.addRequestBackoff(4, 503);
        // With the backoff configured to "0", a 503 no longer blocks anything.
        assertEquals(0, blocked.isRequestBlocked(5));
    }

    @Test
    public void unknownAppliesToIsBlockedForEightHoursAndBackoffsGrow() {
        BlockedTokenList blocked = IDS.getBlockedTokens();
        blocked.addToBlockedList(1, 1, "urn:bbid:v1:sipalaska", 50009);
        assertEquals(50009, blocked.isTokenBlackListed(2, 1, "urn:bbid:v1:sipalaska"));
        // The block holds only for the exact applies-to value: another value and a prefix of the
        // blocked one both pass.
        assertEquals(0, blocked.isTokenBlackListed(3, 1, "urn:bbid:v1:icrs-xplatform"));
        assertEquals(0, blocked.isTokenBlackListed(3, 1, "urn:bbid:v1:sip"));
        ShadowSystemClock.advanceBy(Duration.ofHours(8).plusSeconds(1));
        // The 50009 block lasts eight hours, so one second past that it is gone.
        assertEquals(0, blocked.isTokenBlackListed(4, 1, "urn:bbid:v1:sipalaska"));

        for (int i = 0; i < 4; i++) {
            blocked.addToBlockedList(5, 2, "urn:bbid:v1:icrs-xplatform", 50150);
        }
        // The fourth backoff in a row waits 80 s instead of 40 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        assertEquals(50150, blocked.isTokenBlackListed(6, 2, "urn:bbid:v1:icrs-xplatform"));
        // 40 s more, 81 s in all, passes the 80 s wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        assertEquals(0, blocked.isTokenBlackListed(7, 2, "urn:bbid:v1:icrs-xplatform"));
    }

    @Test
    public void claimsMissingFromTheReplyComeBackEmpty() {
        Property[][] received = new Property[1][];
        new GetPropertiesRequestHelper(new String[] {"urn:bbid:username", "urn:bbid:email"},
                (id, properties) -> received[0] = properties, new RequestId(), null)
                .success("alice", Collections.singletonMap("claims", "alice"));
        assertEquals("alice", received[0][0].value);
        // A requested claim missing from the reply comes back as an empty string, not null, in the
        // position of the request.
        assertEquals("", received[0][1].value);
    }

    @Test
    public void cachedTokensExpireAQuarterEarlyAndAZeroLifetimeEmptiesTheSlot() {
        TokenTempCache cache = IDS.tokenCache;
        cache.saveToken("urn:bbid:v1:sipalaska", "token", "secret", "3600");
        assertTrue(cache.isTokenValid("urn:bbid:v1:sipalaska"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2699));
        assertTrue(cache.isTokenValid("urn:bbid:v1:sipalaska"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // With a 3600 s lifetime the token is valid at 2699 s and not at 2701 s, so it expires at
        // three quarters of the lifetime, 2700 s.
        assertFalse(cache.isTokenValid("urn:bbid:v1:sipalaska"));

        cache.saveToken("urn:bbid:v1:icrs-xplatform", "token", "secret", "0");
        assertFalse(cache.isTokenValid("urn:bbid:v1:icrs-xplatform"));
    }
}
