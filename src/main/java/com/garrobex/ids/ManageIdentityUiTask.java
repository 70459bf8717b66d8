/*
 * Opens the manage-identity editor. It registers a listener holding the client's callbacks and
 * finishAction, then starts the edit view with the stored session key, app id, nonce, server
 * entropy and refresh token. It does not wait for the editor to finish.
 */
package com.garrobex.ids;

final class ManageIdentityUiTask implements Runnable {
    final RequestId requestId;
    final IManageIdentityCallback manageIdentityCallback;
    final IFailureCallback failureCallback;
    /**
     * Never run here. It is only handed to ManageIdentityListener.
     */
    final Runnable finishAction;

    ManageIdentityUiTask(RequestId requestId, IManageIdentityCallback manageIdentityCallback, IFailureCallback failureCallback, Runnable finishAction) {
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
            // ActivityContextTask.
            EditActivity.startEditView(IDS.appContext, this.requestId, IDS.serverUri, IDS.getStorage().getSessionKey(), IDS.getStorage().getAppGuid(), IDS.redirectUri, IDS.getStorage().getNonce(), IDS.getStorage().getServerEntropy(), IDS.getStorage().getReqToken(), IDS.userAgent);
        } finally {
            // There is no catch. A Throwable from either start call propagates after this log.
            Ln.t("exit uiThread.do_manage_identity request_id=%s", this.requestId);
        }
    }
}
