package com.garrobex.blend.notifications;

/**
 * Runnable that hands the channel and its connection to PushChannel.retryConnection.
 */
class NotificationRetryTask implements Runnable {

    final PushChannel channel;

    NotificationRetryTask(PushChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        // Reads channel.connection when the task runs, not when it is created.
        channel.refreshTokens(channel.connection);
    }
}
