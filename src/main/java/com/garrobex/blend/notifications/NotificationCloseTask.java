/*
 * Shuts down a PushChannel's notification link as a Runnable: it closes the channel's connection
 * when one exists, stops the client factory and then clears both stored tokens. It works on the
 * channel's package-visible fields directly, so it shares that state with other code that uses the
 * channel.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

class NotificationCloseTask implements Runnable {

    final PushChannel channel;

    NotificationCloseTask(PushChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        // A null connection is skipped without logging; only a connection that exists but is
        // already closed produces the warning.
        if (channel.connection != null) {
            if (channel.connection.isOpen()) {
                channel.connection.close();
            } else {
                Logger.warn(PushChannel.TAG, "Connectiong to notification channel is already closed.");
            }
        }

        // clientFactory is set to null only if stop() returns normally; after an exception it stays
        // set.
        if (channel.clientFactory != null) {
            try {
                channel.clientFactory.stop();
                channel.clientFactory = null;
            } catch (Exception ex) {
                Logger.error(PushChannel.TAG, ex.toString());
            }
        }

        // The tokens are cleared even when the close or the factory stop failed.
        channel.personalToken = "";
        channel.enterpriseToken = "";
    }
}
