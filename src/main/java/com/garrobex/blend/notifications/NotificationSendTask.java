package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;

import java.io.IOException;

/**
 * Runnable that sends one "topic:key" message on the owner's connection.
 */
class NotificationSendTask implements Runnable {

    final PushChannel owner;
    final String topic;
    final String key;

    NotificationSendTask(PushChannel owner, String topic, String key) {
        this.owner = owner;
        this.topic = topic;
        this.key = key;
    }

    @Override
    public void run() {
        try {
            // Without a connection, or when b() is false, nothing is sent or logged.
            if (owner.connection != null && owner.connection.isOpen()) {
                // Topic "news" with key "abc" goes out as "news:abc".
                owner.connection.sendMessage(topic + ":" + key);
            }
        } catch (IOException ex) {
            Logger.errorWithThrowable(PushChannel.TAG, ex.getLocalizedMessage(), ex);
        }
    }
}
