/*
 * Adapts a token response to a native callback. `call` wraps the JNI call carrying the request id,
 * the ID token and the token parameters, and hands it to the inherited `dispatch` keyed by the
 * request id.
 */
package com.garrobex.ids;

class GetTokenCallback extends JniCallback implements IGetTokenCallback {
    public GetTokenCallback(long nativePointer, long nativeData) {
        super(nativePointer, nativeData);
    }

    final native void call(long nativePointer, long nativeData, int requestId, String idToken, TokenParam[] tokenParams);

    public void call(final int requestId, final String idToken, final TokenParam[] tokenParams) {
        dispatch(requestId, new Runnable() {
            public void run() {
                call(nativePointer, nativeData, requestId, idToken, tokenParams);
            }
        });
    }
}
