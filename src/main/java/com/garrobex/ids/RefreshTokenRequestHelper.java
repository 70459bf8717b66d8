/*
 * Posts grant_type refresh_token with the stored refresh token. No caller callback is involved, so
 * both success and failure end inside this class.
 */
package com.garrobex.ids;

import android.net.Uri;

import java.util.Map;

/**
 * Exchanges the stored refresh token at the "refreshToken" path and stores the returned key and
 * secret. Failures are only logged.
 */
final class RefreshTokenRequestHelper implements AzRequestHelper {
    RefreshTokenRequestHelper() {
    }

    @Override
    public PostBody addParams(PostBody postBody) {
        return postBody.add("grant_type", "refresh_token").add("refresh_token", IDS.getStorage().getReqToken());
    }

    @Override
    public Uri.Builder buildUri(Uri.Builder srvUriBld) {
        return srvUriBld.appendPath("refreshToken");
    }

    @Override
    public void success(String clientEntropy, Map kv) {
        // Splits "key:secret" at the first colon only, so any colons after it stay in the secret.
        String[] decodedValueParts = IDS.urlDecode((String) kv.get("refresh_token")).split(":", 2);
        String key = decodedValueParts[0];
        // The decoded value must contain a colon. Without one there is no second element and this
        // line throws.
        String secret = decodedValueParts[1];
        // The new key and secret are saved with this response's client entropy, just as in the
        // token request's success.
        IDS.getStorage().saveNonceInfo(clientEntropy, key, secret);
    }

    @Override
    public void failure(int requestId, int rc, String error, int serverResponseCode) {
        // Only logged. rc, error and the server response code never reach a caller.
        Ln.w("do_refresh_token request_id=%d failed, result=%d info=%s", requestId, rc, error);
    }
}
