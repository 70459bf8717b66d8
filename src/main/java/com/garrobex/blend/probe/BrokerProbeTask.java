/*
 * Probes the local broker's info endpoint with the device credential in a PP2PAuth header and
 * turns the outcome into a ProbeResult. An HTTP 200 body is read, parsed into DeviceAuthInfo and
 * returned as a success payload. Any other status becomes a status-only result, and any exception
 * becomes an exception result with start and finish times so that ProbeResult can tell timeouts
 * apart. The connection is disconnected in finally on every path.
 */
package com.garrobex.blend.probe;

import com.garrobex.blend.Logger;
import com.garrobex.blend.device.DeviceAuthInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrokerProbeTask extends ProbeTask {
    public static final String TAG = BrokerProbeTask.class.getSimpleName();

    public BrokerProbeTask(ProbeCallback callback) {
        super(callback);
    }

    @Override
    protected ProbeResult probe(String deviceId, String credential) {
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;

        try {
            // Set up the HTTP connection to the broker and test it
            Logger.info(TAG, "Test connectivity for  " + deviceId);
            connection = (HttpURLConnection) new URL("http://127.0.0.1:2708/auth/broker/info").openConnection();
            // Both timeouts are 60 seconds, matching the 60-second threshold ProbeResult uses to
            // treat an EOF as a timeout.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);

            // Add authentication header field and then connect.
            connection.setRequestProperty("PP2PAuth", credential);

            // Get the connection response
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder(1024);
                BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                // readLine strips line breaks, so the lines are joined without them before
                // parsing.
                while ((line = responseBuffer.readLine()) != null) {
                    response.append(line);
                }

                DeviceAuthInfo deviceInfo = new DeviceAuthInfo(response.toString());
                // An unparsable body is only logged, and the result still counts as success
                // because the payload constructor sets status 200.
                if (!deviceInfo.isLoaded()) {
                    Logger.error(TAG, "Discovery.cgi response is invalid");
                }

                return new ProbeResult(this, deviceInfo);       // Success
            } else {
                Logger.error(TAG, "Connectivity test failed. Http response code: " + responseCode);
                return new ProbeResult(this, responseCode);
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Connectivity test failed", ex);
            return new ProbeResult(this, ex, startTime, System.currentTimeMillis());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
