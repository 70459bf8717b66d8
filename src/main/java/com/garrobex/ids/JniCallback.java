/*
 * Holds a native pointer and a data word fixed at construction. dispatch runs each task at once on
 * the caller's thread and ignores its request id.
 */
package com.garrobex.ids;

class JniCallback {
    protected final long nativeData;
    protected final long nativePointer;

    public JniCallback(long pointer, long data) {
        // A zero pointer is rejected, so every constructed instance carries a nonzero pointer.
        if (pointer == 0) {
            throw new NullPointerException("Null pointer for JniCallback");
        }
        this.nativePointer = pointer;
        this.nativeData = data;
    }

    protected void dispatch(int requestId, Runnable runnable) {
        runnable.run();
    }
}
