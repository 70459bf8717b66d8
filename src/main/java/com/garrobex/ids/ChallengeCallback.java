/*
 * Forwards challenge progress to native code: call(challengeNum, challengeCount) hands the
 * inherited dispatch a Runnable that passes both numbers, together with the inherited
 * nativePointer and nativeData, to the native call.
 */
package com.garrobex.ids;

/**
 * JNI callback for challenge requests
 */
class ChallengeCallback extends JniCallback implements IChallengeCallback {
    public ChallengeCallback(final long commandPointer, final long command) {
        super(commandPointer, command);
    }

    final native void call(long pointer, long command, int challengeNum, int challengeCount);

    @Override
    public void call(final int challengeNum, final int challengeCount) {
        dispatch(challengeNum, new Runnable() {
            public void run() {
                call(nativePointer, nativeData, challengeNum, challengeCount);
            }
        });
    }
}
