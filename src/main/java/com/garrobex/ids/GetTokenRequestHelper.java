/*
 * Handles the token request. It posts the stored refresh token as an authorization code, with both
 * scopes, to the token path. On success it saves the new refresh key and secret with the client
 * entropy, caches the access token under the second scope, and returns it with its params. Two
 * server codes block the scope before the failure is reported.
 */
package com.garrobex.ids;

import android.net.Uri;

import java.util.Map;
import java.util.StringTokenizer;

final class GetTokenRequestHelper implements AzRequestHelper {
    final String firstScope;
    /**
     * Only secondScope keys the token cache and the blocked list. firstScope appears only in the
     * scope parameter.
     */
    final String secondScope;
    final RequestId requestId;
    final IGetTokenCallback getTokenCallback;
    final IFailureCallback failureCallback;

    GetTokenRequestHelper(String firstScope, String secondScope, RequestId requestId, IGetTokenCallback getTokenCallback, IFailureCallback failureCallback) {
        this.firstScope = firstScope;
        this.secondScope = secondScope;
        this.requestId = requestId;
        this.getTokenCallback = getTokenCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public PostBody addParams(PostBody postBody) {
        // The stored refresh token is sent as the authorization code. The two scopes are joined
        // with a comma, e.g. "a" and "b" give "a,b".
        return postBody.add("code", IDS.getStorage().getReqToken()).add("grant_type", "authorization_code").add("scope", this.firstScope + "," + this.secondScope);
    }

    @Override
    public Uri.Builder buildUri(Uri.Builder srvUriBld) {
        return srvUriBld.appendPath("token");
    }

    @Override
    public void success(String clientEntropy, Map kv) {
        // refresh_token decodes to "key:secret". The split limit of 2 keeps later colons in the
        // secret, e.g. "k:s:x" gives key "k" and secret "s:x".
        String[] refreshPair = IDS.urlDecode((String) kv.get("refresh_token")).split(":", 2);
        String key = refreshPair[0];
        // The decoded value must contain a colon. Without one the array has a single element and
        // this line throws.
        String secret = refreshPair[1];
        // The new key and secret are saved together with this response's client entropy.
        IDS.getStorage().saveNonceInfo(clientEntropy, key, secret);
        String accessToken = IDS.urlDecode((String) kv.get("access_token"));
        // access_token decodes to "value,secret". Only the first two comma-separated parts are
        // read.
        StringTokenizer accessTok = new StringTokenizer(accessToken, ",");
        // Example: "v,s,x" gives value "v" and secret "s", and "x" is ignored. If there is no
        // comma, the second nextToken throws NoSuchElementException.
        String newTokenValue = accessTok.nextToken();
        String newTokenSecret = accessTok.nextToken();
        String expires_in = (String) kv.get("expires_in");
        // The write happens under the tokenCache monitor. The read-back below happens after the
        // lock is released.
        synchronized (IDS.tokenCache) {
            IDS.tokenCache.saveToken(this.secondScope, newTokenValue, newTokenSecret, expires_in);
        }
        // The params are read back from the cache after storing. If they are missing, the server's
        // secret and expiry are passed directly instead.
        TokenParam[] tParams = IDS.tokenCache.getTokenParams(this.secondScope);
        if (tParams == null) {
            TokenParam[] tokenParamArr = new TokenParam[2];
            tokenParamArr[0] = new TokenParam("TOKEN_SECRET", newTokenSecret);
            tokenParamArr[1] = new TokenParam("EXPIRES_IN", expires_in);
            tParams = tokenParamArr;
            Ln.w("do_get_token success - request_id=%s - error while retrieving just stored tok params, so using server params directly for now", this.requestId);
        }
        // The caller gets the access token value and the params. The secret reaches the caller
        // only as a param.
        this.getTokenCallback.call(this.requestId.getRequestId(), newTokenValue, tParams);
    }

    @Override
    public void failure(int requestId, int rc, String error, int serverResponseCode) {
        // Server codes 70034 and 70037 add this scope to the blocked list and are reported as
        // IDS_UNKNOWN_APPLIES_TO in place of rc.
        if (serverResponseCode == 70034 || serverResponseCode == 70037) {
            Ln.d("do_get_token -- GOT a BAD APPLIES TO from server --- adding to BlockedTokenList");
            rc = IdsResult.IDS_UNKNOWN_APPLIES_TO;
            // Records the request id, the constant 1 and this scope, together with the same result
            // code that is reported below.
            IDS.getBlockedTokens().addToBlockedList(this.requestId.getRequestId(), 1, this.secondScope, IdsResult.IDS_UNKNOWN_APPLIES_TO);
        }
        // For any other server code, rc is passed through unchanged.
        this.failureCallback.call(requestId, rc, error);
    }
}
