/*
 * Starts the sign-in challenge on the thread that runs it and returns without waiting. The outcome
 * arrives in resultQueue later. The two wrapper callbacks first forward to the client's callbacks,
 * then add true or false to resultQueue, so a thread blocked on the queue learns the result.
 * showNotification decides whether a success also raises a notification.
 */
package com.garrobex.ids;

import java.util.concurrent.ArrayBlockingQueue;

final class LoginAndWaitOnQueue implements Runnable {
    final RequestId requestId;
    final IChallengeCallback challengeCallback;
    final ArrayBlockingQueue resultQueue;
    final Boolean showNotification;
    final IFailureCallback failureCallback;

    LoginAndWaitOnQueue(RequestId requestId, IChallengeCallback challengeCallback, ArrayBlockingQueue resultQueue, Boolean showNotification, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.challengeCallback = challengeCallback;
        this.resultQueue = resultQueue;
        this.showNotification = showNotification;
        this.failureCallback = failureCallback;
    }

    @Override
    public void run() {
        Ln.t("enter uiThread.do_challenge request_id=%s", this.requestId);
        try {
            // The listener is registered before the activity starts, so a result from
            // LoginActivity has a receiver. Each of its callbacks puts one Boolean into
            // resultQueue.
            ChallengeListener.start(IDS.appContext, new LoginChallengeCallback(this), new LoginFailureCallback(this));
            // Uses the activity context and flags last set through ActivityContextTask, along with the stored
            // client credentials and refresh token.
            LoginActivity.startChallenge(IDS.activityContext, IDS.activityFlags, this.requestId, IDS.serverUri, IDS.getStorage().getSessionKey(), IDS.getStorage().getAppGuid(), IDS.getStorage().getReqToken(), IDS.getStorage().getChallengeCode(), IDS.redirectUri, IDS.userAgent);
        } finally {
            // There is no catch. A Throwable from either start call propagates after this log, and
            // nothing is put into resultQueue.
            Ln.t("exit uiThread.do_challenge request_id=%s", this.requestId);
        }
    }
}
