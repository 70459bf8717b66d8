/*
 * Token and connection operations that NotificationsClient implements, most of them by posting a
 * task to the main thread.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.ConnectionCallbacks;

public interface NotificationCallbacks {
    void clearPersonalToken();

    void renewPersonalToken(ConnectionCallbacks connectionCallbacks);

    void renewEnterpriseToken(ConnectionCallbacks connectionCallbacks);

    void sendToken(String url);

    void disconnect();
}
