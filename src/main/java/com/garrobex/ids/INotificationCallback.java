/*
 * Receives a notification's type, its subject text and an integer code.
 */
package com.garrobex.ids;

public interface INotificationCallback {
    void call(int type, String subject, int code);
}
