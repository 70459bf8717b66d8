/*
 * Adapts a properties lookup result to a native callback. `call` wraps the JNI call carrying the
 * result code and the `Property` array, and passes it to the inherited `dispatch` along with the
 * result.
 */
package com.garrobex.ids;

class GetPropertiesCallback extends JniCallback implements IGetPropertiesCallback {
    public GetPropertiesCallback(long nativePointer, long nativeData) {
        super(nativePointer, nativeData);
    }

    final native void call(long nativePointer, long nativeData, int result, Property[] properties);

    public void call(final int result, final Property[] properties) {
        dispatch(result, new Runnable() {
            public void run() {
                call(nativePointer, nativeData, result, properties);
            }
        });
    }
}
