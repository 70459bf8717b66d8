/*
 * Wraps the challenge callback so that a success also signals the waiting thread through
 * resultQueue, and can optionally announce that the user is authenticated.
 */
package com.garrobex.ids;

class LoginChallengeCallback implements IChallengeCallback {
    final LoginAndWaitOnQueue parent;

    LoginChallengeCallback(LoginAndWaitOnQueue parent) {
        this.parent = parent;
    }

    @Override
    public void call(int requestId, int result) {
        // The challenge result is passed to the client as its level.
        this.parent.challengeCallback.call(requestId, result);
        // Posts true only after the client callback returns. The notification is shown only when
        // showNotification is true.
        this.parent.resultQueue.add(true);
        if (this.parent.showNotification) {
            NotificationManager.notify(0, IdsResult.IDS_USER_AUTHENTICATED, null);
        }
    }
}
