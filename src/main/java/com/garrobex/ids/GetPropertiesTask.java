/*
 * Holds a property request's arguments until a worker thread runs it. run wraps
 * IDS.doGetProperties in entry and exit logs, and the exit log is in finally so it is written on
 * every path.
 */
package com.garrobex.ids;

/**
 * Runs a get-properties request off the caller's thread. Any Throwable from doGetProperties is
 * reported as IDS_DEFAULT_ERROR under the same request id.
 */
final class GetPropertiesTask implements Runnable {
    final RequestId requestId;
    /**
     * This task only logs it and passes it unchanged to doGetProperties.
     */
    final int propertyType;
    final String[] properties;
    final Object context;
    final IGetPropertiesCallback getPropertiesCallback;
    final IFailureCallback failureCallback;

    GetPropertiesTask(RequestId requestId, int propertyType, String[] properties, Object context, IGetPropertiesCallback getPropertiesCallback, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.propertyType = propertyType;
        this.properties = properties;
        this.context = context;
        this.getPropertiesCallback = getPropertiesCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void run() {
        // The property names are joined with ", " only for this log line.
        Ln.t("enter IDS.do_get_properties request_id=%s type=%s properties=%s", this.requestId, this.propertyType, StringUtils.join(this.properties, ", "));
        try {
            // The RequestId object itself is passed on. Only the catch unwraps it with
            // getRequestId for the callback.
            IDS.doGetProperties(this.context, this.propertyType, this.properties, this.getPropertiesCallback, this.failureCallback, this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "Uncaught Throwable in IDS.do_get_properties request_id=%s", this.requestId);
            // The info text is the Throwable's toString, meaning its class name followed by any
            // message.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            Ln.t("exit IDS.do_get_properties request_id=%s", this.requestId);
        }
    }
}
