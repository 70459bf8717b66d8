package com.garrobex.blend.notifications;

/**
 * Runnable that hands the service and its connection to PushChannel.retryConnection.
 */
class NotificationRetryTask implements Runnable {

    final PushChannel service;

    NotificationRetryTask(PushChannel service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Reads service.connection when the task runs, not when it is created.
        service.refreshTokens(service.connection);
    }
}
