package com.garrobex.ids;

final class IDS$8 implements Runnable {
    final RequestId requestId;
    final IManageIdentityCallback manageIdentityCallback;
    final IFailureCallback failureCallback;
    final Runnable finishAction;

    IDS$8(RequestId requestId, IManageIdentityCallback manageIdentityCallback, IFailureCallback failureCallback, Runnable finishAction) {
        this.requestId = requestId;
        this.manageIdentityCallback = manageIdentityCallback;
        this.failureCallback = failureCallback;
        this.finishAction = finishAction;
    }

    @Override
    public void run() {
        Ln.t("enter uiThread.do_manage_identity request_id=%s", this.requestId);
        try {
            // The listener is registered before the edit view starts, so its result has a
            // receiver. finishAction is handed to the listener.
            ManageIdentityListener.start(IDS.appContext, this.manageIdentityCallback, this.failureCallback, this.finishAction);
            // Starts with the application context, not the activity context and flags set through
            // IDS$10.
            EditActivity.startEditView(IDS.appContext, this.requestId, IDS.serverUri, IDS.getStorage().getClientId(), IDS.getStorage().getClientSecret(), IDS.redirectUri, IDS.getStorage().getRefreshTokenKey(), IDS.getStorage().getRefreshTokenSecret(), IDS.getStorage().getRefreshToken(), IDS.userAgent);
        } finally {
            Ln.t("exit uiThread.do_manage_identity request_id=%s", this.requestId);
        }
    }
}
