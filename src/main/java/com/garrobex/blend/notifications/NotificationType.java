/*
 * Two notification kinds: a notification is either shown or updated.
 */
package com.garrobex.blend.notifications;

public enum NotificationType {
    SHOW,
    UPDATE
}
