/*
 * Carries the sid, mid, conversation path and folder id that decodePayload extracts.
 */
package com.garrobex.blend.notifications;

class PimPayload {
    PimPayload(NotificationParser parser) {
        this.parser = parser;
    }

    String sid;
    String mid;
    String convPath;
    String folderId;
    final NotificationParser parser;
}
