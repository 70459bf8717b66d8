/*
 * Each request type adds its own POST parameters and URI path, then receives either the parsed
 * response map with client entropy or a failure.
 */
package com.garrobex.ids;

import android.net.Uri;

import java.util.Map;

/**
 * Per-request hooks covering the POST body parameters, the URI path, and success or failure
 * handling.
 */
interface AzRequestHelper {
    PostBody addParams(PostBody postBody);

    Uri.Builder buildUri(Uri.Builder builder);

    void failure(int requestId, int rc, String error, int serverResponseCode);

    void success(String clientEntropy, Map kv);
}
