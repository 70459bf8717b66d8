/*
 * Lets Java code call a native notification callback. call(level, status text, status int) gives a
 * Runnable to the base class's dispatch, keyed by level. The Runnable passes the three values,
 * with the stored native pointer and data, to the native method.
 */
package com.garrobex.ids;

public class NotificationCallback
    extends JniCallback
    implements INotificationCallback
{
   public NotificationCallback(long cppCallback, long cppData)
    {
        super(cppCallback, cppData);
    }

    final native void call(long cppCallback, long cppData, int level, String ptrStatusString, int statusInt);

 @Override
 public void call(final int level, final String ptrStatusString, final int statusInt)
    {
        dispatch(level, new Runnable()
            {
                public void run()
                {
                    NotificationCallback.this.call(nativePointer, nativeData, level, ptrStatusString, statusInt);
                }
            });
    }
}
