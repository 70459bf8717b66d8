/*
 * Wraps a native callback pointer and its data so Java code can call it as an
 * IManageIdentityCallback. call(requestId, level) gives a Runnable to the base class's dispatch,
 * keyed by the request id. That Runnable passes both values, with the stored pointer and data, to
 * the native call method.
 */
package com.garrobex.ids;

/** A Java representation of an IDS callback in the form void func(int requestId, int level). */
class ManageIdentityCallback
        extends JniCallback
        implements IManageIdentityCallback
{
    /** Initializes the object with the native callback pointer and its data. */
    public ManageIdentityCallback(long cppCallback, long cppData)
    {
        super(cppCallback, cppData);
    }

    final native void call(long cppCallback, long cppData, int requestId, int level);


    @Override
    public void call(final int requestId, final int level)
    {
        dispatch(requestId, new Runnable()
        {
            public void run()
            {
                ManageIdentityCallback.this.call(nativePointer, nativeData, requestId, level);
            }

        });
    }

}
