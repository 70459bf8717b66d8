/*
 * After a page load, reads the Authi_P and Authi_E cookies for the loaded url and starts the push
 * connection with them and the given auth token.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;

class PageLoadedTask implements Runnable {
    final NotificationsClient client;
    final String url;
    final String authToken;

    PageLoadedTask(NotificationsClient client, String url, String authToken) {
        this.client = client;
        this.url = url;
        this.authToken = authToken;
    }

    @Override
    public void run() {
        String personalToken = Utils.cookieValue("Authi_P", this.url);
        String enterpriseToken = Utils.cookieValue("Authi_E", this.url);
        // A token counts as empty only when it is present with length zero, and a missing (null)
        // cookie does not count. The connection starts unless both cookies are present and empty.
        // So two null cookies still reach startReceivingNotifications, which logs an error and
        // returns.
        boolean personalTokenEmpty = personalToken != null && personalToken.length() == 0;
        boolean enterpriseTokenEmpty = enterpriseToken != null && enterpriseToken.length() == 0;
        if (!enterpriseTokenEmpty || !personalTokenEmpty) {
            Logger.info(NotificationsClient.TAG, "Blend App loaded page, but Notifications channel is not open.");
            this.client.pushClient.startReceivingNotifications(personalToken, enterpriseToken, this.authToken);
        }
    }
}
