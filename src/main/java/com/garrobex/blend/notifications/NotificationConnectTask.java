/*
 * Runs PushChannel.connect on whichever thread executes it and logs a TimeoutException instead of
 * letting it escape; unchecked exceptions still propagate.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

import java.util.concurrent.TimeoutException;

class NotificationConnectTask implements Runnable {

    final PushChannel channel;

    NotificationConnectTask(PushChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            channel.connect();
        } catch (TimeoutException ex) {
            Logger.errorWithThrowable(PushChannel.TAG, ex.getLocalizedMessage(), ex);
        }
    }
}
