/*
 * Adapts the clear-token result to a native callback: `call(result, errorCode)` wraps the JNI call
 * in a `Runnable` and hands it to the inherited `dispatch`, together with `result`.
 */
package com.garrobex.ids;

class ClearTokenCallback extends JniCallback implements IClearTokenCallback {
    public ClearTokenCallback(long nativePointer, long nativeData) {
        super(nativePointer, nativeData);
    }

    final native void call(long nativePointer, long nativeData, int result, int errorCode);

    public void call(final int result, final int errorCode) {
        dispatch(result, new Runnable() {
            public void run() {
                // `nativePointer` and `nativeData` are the values passed to the constructor and
                // held by `JniCallback`.
                call(nativePointer, nativeData, result, errorCode);
            }
        });
    }
}
