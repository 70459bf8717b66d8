/*
 * Sends accumulated QUIP counters to a local HTTP endpoint as a multipart form. postCounters takes
 * a cookie and credential from AuthInfoSource, drains the JSON counters from QuipCounters,
 * Base64-encodes them into one "counters" field and posts it with 60-second connect and read
 * timeouts. Failures are logged and never retried.
 */
package com.garrobex.blend.events;

import android.util.Base64;

import com.garrobex.blend.AuthInfoSource;
import com.garrobex.blend.Logger;
import com.garrobex.blend.MultipartBuilder;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class CounterPoster {
    private static final String logTag = CounterPoster.class.getSimpleName();
    private AuthInfoSource authSource;
    private QuipCounters counters;

    public CounterPoster(AuthInfoSource authSource, QuipCounters counters) {
        this.authSource = authSource;
        this.counters = counters;
    }

    /**
     * The value from getCookies() is sent as the Cookie. Without it nothing is drained, so counts
     * keep piling up until one exists.
     */
    public void postCounters() {
        String cookie = authSource.getCookies();
        if (cookie == null || cookie.isEmpty()) {
            return;
        }

        // Draining happens only after the cookie check, so counters are kept while no cookie
        // exists. Draining clears the pending set, so if the post below fails, that batch is gone
        // rather than retried.
        String counterData = counters.drainCounters();
        if (counterData == null || counterData.isEmpty()) {
            return;
        }

        Logger.debug(logTag, "Posting QUIP counters");
        try {
            String contentType, boundary;
            // The boundary is nine dashes plus a random int, for example "---------12345"; the
            // Content-Type header must name the same boundary the builder uses between parts.
            boundary = String.format("---------%s", new Random().nextInt());
            contentType = String.format("multipart/form-data; boundary=%s", boundary);
            MultipartBuilder multipart = new MultipartBuilder(boundary);
            // getBytes uses the platform default charset; URL_SAFE encoding writes - and _ in
            // place of + and /.
            multipart.addField("counters", Base64.encodeToString(counterData.getBytes(), Base64.URL_SAFE));

            URL url = new URL("http://127.0.0.1:2708/blendcore/quip/broker/counters");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("PP2PAuth", authSource.getCredential());
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "QNXWebClient");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
            osw.write(multipart.build());
            osw.close();
            // getResponseCode waits for the server's reply; any code other than 200 is logged, and
            // the counters are not put back.
            int respCode = conn.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {
                Logger.error(logTag, "Failed to post QUIP counters. HTTP response: " + respCode);
            }
            conn.disconnect();
        } catch (Exception e) {
            Logger.error(logTag, "Failed to post QUIP counters ");
        }
    }
}
