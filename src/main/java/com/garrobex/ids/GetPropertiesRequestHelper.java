/*
 * Handles the property request. It posts grant_type id_token, the stored refresh token and the
 * requested claim names to the userInfo path. On success it parses the expiry and an optional
 * backoff and builds one Property per requested name, in request order. It stores them with the
 * expiry while holding the storage lock, then passes them to the caller. Failures go straight to
 * the failure callback, and the server code is not examined.
 */
package com.garrobex.ids;

import android.net.Uri;

import java.util.Map;

final class GetPropertiesRequestHelper implements AzRequestHelper {
    /**
     * Requested names. Their order sets the order of the result array and of the values expected
     * in a claims string.
     */
    final String[] properties;
    final IGetPropertiesCallback getPropertiesCallback;
    final RequestId requestId;
    final IFailureCallback failureCallback;

    GetPropertiesRequestHelper(String[] properties, IGetPropertiesCallback getPropertiesCallback, RequestId requestId, IFailureCallback failureCallback) {
        this.properties = properties;
        this.getPropertiesCallback = getPropertiesCallback;
        this.requestId = requestId;
        this.failureCallback = failureCallback;
    }

    @Override
    public PostBody addParams(PostBody postBody) {
        // Requested claim names are joined with ";", e.g. {"a","b"} gives "a;b".
        return postBody.add("grant_type", "id_token").add("refresh_token", IDS.getStorage().getReqToken()).add("claims", StringUtils.join(this.properties, ";"));
    }

    @Override
    public Uri.Builder buildUri(Uri.Builder srvUriBld) {
        return srvUriBld.appendPath("userInfo");
    }

    @Override
    public void success(String clientEntropy, Map kv) {
        int i;
        Property[] result = new Property[this.properties.length];
        // expires_in is parsed as a decimal string, e.g. "3600" gives 3600.
        String newTokenExpires = (String) kv.get("expires_in");
        // Stays -1 when expires_in is absent, empty or not a number, and -1 is what
        // storeProperties then receives.
        long expiry = -1;
        if (!(newTokenExpires == null || newTokenExpires.isEmpty())) {
            try {
                expiry = Long.parseLong(newTokenExpires);
            } catch (NumberFormatException e) {
                Ln.w("do_get_properties - in success call - error while parsing expiry param : %s", newTokenExpires);
            }
        }
        String serverBackoff = (String) kv.get("server_backoff");
        if (!(serverBackoff == null || serverBackoff.isEmpty())) {
            // A server_backoff value updates the blocked-request backoff settings before any
            // properties are read.
            IDS.getBlockedTokens().setRequestBackoffConfig(serverBackoff);
        }
        // If no names were requested, or the first name is not a response key, values come from
        // the ";"-separated claims field in request order. Otherwise each value is Base64-decoded
        // from its own key.
        if (this.properties.length <= 0 || kv.get(this.properties[0]) == null) {
            String claims = IDS.decodeParam((String) kv.get("claims"));
            if (claims != null) {
                // The split limit equals the number of names, so any extra ";" stays inside the
                // last value; names past the last value get "". If claims is null, every entry in
                // result stays null.
                String[] values = claims.split(";", this.properties.length);
                // Example: names {"a","b","c"} with claims "x;y;z;w" split into "x", "y", "z;w".
                // With claims "x;y", name c gets "".
                for (i = 0; i < this.properties.length; i++) {
                    String property = this.properties[i];
                    result[i] = new Property(property, i < values.length ? values[i] : "");
                }
            }
        } else {
            for (i = 0; i < this.properties.length; i++) {
                String key = this.properties[i];
                String value = (String) kv.get(key);
                if (value == null) {
                    // A missing key is decoded as an empty string rather than null.
                    value = "";
                }
                String property = StringUtils.decodeUtf8(StringUtils.decodeBase64(value));
                result[i] = new Property(key, property);
                // For the uid claim, only a hash of the value is logged, not the value itself.
                if (key.equals("urn:bbid:uid")) {
                    Ln.i("UID from server (hashed) : " + CryptoUtils.hashEcoid(property));
                }
            }
        }
        // Holds the storage object's monitor during the write, the same monitor any other code
        // synchronizing on it uses.
        synchronized (IDS.getStorage()) {
            IDS.getStorage().setUserProperties(result, expiry);
        }
        // Runs on the thread that called success, after storage has been updated, and passes the
        // result array that was handed to storage.
        this.getPropertiesCallback.call(this.requestId.getRequestId(), result);
    }

    @Override
    public void failure(int requestId, int rc, String error, int serverResponseCode) {
        // serverResponseCode is ignored here. Only rc and error reach the caller.
        this.failureCallback.call(requestId, rc, error);
    }
}
