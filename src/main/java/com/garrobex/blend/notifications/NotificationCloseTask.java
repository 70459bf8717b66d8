package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

/**
 * Runnable that tears down the connection and client factory and clears both tokens.
 */
class NotificationCloseTask implements Runnable {

    final PushChannel service;

    NotificationCloseTask(PushChannel service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connection != null) {
            if (service.connection.isOpen()) {
                service.connection.close();
            } else {
                Logger.warn(PushChannel.TAG, "Connectiong to notification service is already closed.");
            }
        }

        // clientFactory is set to null only if l() returns normally; after an exception it stays
        // set.
        if (service.clientFactory != null) {
            try {
                service.clientFactory.stop();
                service.clientFactory = null;
            } catch (Exception ex) {
                Logger.error(PushChannel.TAG, ex.toString());
            }
        }

        // Tokens become empty strings, not null, unless a call outside the try throws first.
        service.personalToken = "";
        service.enterpriseToken = "";
    }
}
