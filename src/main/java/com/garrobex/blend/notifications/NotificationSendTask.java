package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

import java.io.IOException;

/**
 * Runnable that sends one "tokenName:tokenValue" message on the owner's connection.
 */
class NotificationSendTask implements Runnable {

    final PushChannel owner;
    final String tokenName;
    final String tokenValue;

    NotificationSendTask(PushChannel owner, String tokenName, String tokenValue) {
        this.owner = owner;
        this.tokenName = tokenName;
        this.tokenValue = tokenValue;
    }

    @Override
    public void run() {
        try {
            // Without a connection, or when isOpen() is false, nothing is sent or logged.
            if (owner.connection != null && owner.connection.isOpen()) {
                // Name "personal-token" with value "abc" goes out as "personal-token:abc".
                owner.connection.sendMessage(tokenName + ":" + tokenValue);
            }
        } catch (IOException ex) {
            Logger.errorWithThrowable(PushChannel.TAG, ex.getLocalizedMessage(), ex);
        }
    }
}
