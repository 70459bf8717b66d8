/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garrobex.blend.notifications;

class NotificationTag {
}
