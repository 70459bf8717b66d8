/*
 * Probes the local discovery.cgi endpoint, on a different port from the broker, with the device
 * credential in a PP2PAuth header. A 200 response stream goes straight to DeviceDiscoveryInfo for
 * parsing, its install and policy flags are logged, and it is returned as a success payload. Other
 * statuses become status-only results, and exceptions become results carrying start and finish
 * times for timeout classification.
 */
package com.garrobex.blend.probe;

import com.garrobex.blend.Logger;
import com.garrobex.blend.device.DeviceDiscoveryInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class DiscoveryProbeTask extends ProbeTask {
    public static final String TAG = DiscoveryProbeTask.class.getSimpleName();

    public DiscoveryProbeTask(ProbeCallback callback) {
        super(callback);
    }

    @Override
    protected ProbeResult probe(String deviceId, String credential) {
        long startTime = System.currentTimeMillis();
        HttpURLConnection connection = null;

        try {
            // Set up the HTTP connection to the discovery and test it
            Logger.info(TAG, "Test discovery.cgi of " + deviceId);
            connection = (HttpURLConnection) new URL("http://127.0.0.1:2707/cgi-bin/discovery.cgi").openConnection();
            // The 60-second timeouts line up with the 60-second EOF threshold in ProbeResult.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);

            // Add authentication header field and then connect.
            connection.setRequestProperty("PP2PAuth", credential);

            // Get the connection response
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                DeviceDiscoveryInfo info = new DeviceDiscoveryInfo(connection.getInputStream());
                // A body that fails to parse is only logged, and the result is still a success
                // with status 200.
                if (info.isParsed()) {
                    Logger.debug(TAG, String.format("Blend availability - installed: %s, allowed: %s",
                            info.isFuseInstalled(), info.isBlendPolicy()));
                } else {
                    Logger.error(TAG, "Discovery.cgi response is invalid");
                }

                return new ProbeResult(this, info);
            } else {
                Logger.error(TAG, "Discovery.cgi failed. Http response code: " + responseCode);
                return new ProbeResult(this, responseCode);
            }
        } catch (Exception ex) {
            Logger.errorWithThrowable(TAG, "Discovery.cgi test failed", ex);
            return new ProbeResult(this, ex, startTime, System.currentTimeMillis());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
