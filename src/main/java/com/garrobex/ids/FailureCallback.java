/*
 * Forwards a request failure to a native callback through the inherited `dispatch`. When the
 * result is `IDS_USER_NO_LONGER_VALID`, it also raises a notification once the native call has
 * returned.
 */
package com.garrobex.ids;

class FailureCallback extends JniCallback implements IFailureCallback {
    public FailureCallback(long nativePointer, long nativeData) {
        super(nativePointer, nativeData);
    }

    final native void call(long nativePointer, long nativeData, int requestId, int result, String info);

    /**
     * `requestId` is passed to `dispatch` first; the native method receives the request id, result
     * and info unchanged.
     */
    public void call(final int requestId, final int result, final String info) {
        dispatch(requestId, new Runnable() {
            public void run() {
                Ln.w("enter FailureCallback request_id=%d result=%d info=%s", requestId, result, info);
                try {
                    call(nativePointer, nativeData, requestId, result, info);
                    if ( result == IdsResult.IDS_USER_NO_LONGER_VALID ) {
                        // This line is reached only if the native call returns normally. If the
                        // call throws, the notification is skipped, but the exit log in `finally`
                        // still runs.
                        NotificationManager.notify(0, result, info);
                    }
                } finally {
                    Ln.w("exit FailureCallback request_id=%d", requestId);
                }
            }
        });
    }
}
