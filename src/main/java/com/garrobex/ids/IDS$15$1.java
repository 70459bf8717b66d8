package com.garrobex.ids;

class IDS$15$1 implements IChallengeCallback {
    final LoginAndWaitOnQueue parent;

    IDS$15$1(LoginAndWaitOnQueue parent) {
        this.parent = parent;
    }

    @Override
    public void call(int requestId, int result) {
        this.parent.challengeCallback.call(requestId, result);
        // Posts true only after the client callback returns. The notification is shown only when
        // showNotification is true.
        this.parent.resultQueue.add(Boolean.valueOf(true));
        if (this.parent.showNotification.booleanValue()) {
            NotificationManager.notify(0, IdsResult.IDS_USER_AUTHENTICATED, null);
        }
    }
}
