/*
 * Pairs a client name and notification type with a callback. The callback is not final and can be
 * replaced.
 */
package com.garrobex.ids;

class NotificationElement {
    final String clientName;
    INotificationCallback callback;
    final int type;

    NotificationElement(String clientName, INotificationCallback callback, int type) {
        this.clientName = clientName;
        this.callback = callback;
        this.type = type;
    }
}
