/*
 * Entry point for notifications. It owns the PushChannel websocket client and the BlendNotifier,
 * and most public methods wrap their work in a task posted through Utils.runOnMainThread. Token
 * values come from the Authi_P and Authi_E cookies read by those tasks and are stored on the
 * PushChannel, which the getters read back. Several calls that touch the notifier are skipped
 * while it is null.
 */
package com.garrobex.blend.notifications;

import android.content.Context;
import android.webkit.WebView;

import com.garrobex.blend.ConnectionCallbacks;
import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;
import com.garrobex.blend.filemanager.TransferCommands;
import com.garrobex.blend.service.DownloadContentService;

import java.util.List;

public final class NotificationsClient implements NotificationCallbacks {
    static final String TAG = NotificationsClient.class.getSimpleName();
    Context context;
    BlendNotifier notifier;
    PushChannel pushClient;

    /**
     * Building the client creates the push channel, then the notifier, and registers the
     * notifier's receivers at once.
     */
    public NotificationsClient(Context context) {
        this.context = context;
        this.pushClient = new PushChannel(this);
        this.notifier = new BlendNotifier(this.context, this);
        this.notifier.registerReceivers();
    }

    /**
     * Does nothing unless the personal token has at least 3 characters. If the enterprise token is
     * longer than 3 characters, it is stored and an enterprise renewal is queued; otherwise only
     * the personal token is sent. Example: for personal "abcd" and enterprise "xyz", 3 is not
     * greater than 3, so sendPersonal stays true and only "abcd" is sent.
     */
    final void renewTokens(String personalToken, String enterpriseToken) {
        if (personalToken != null && personalToken.length() >= 3) {
            Logger.info(TAG, "Renewing personal token.");
            this.pushClient.setPersonalToken(personalToken);
            boolean sendPersonal = true;
            if (enterpriseToken != null && enterpriseToken.length() > 3) {
                Logger.info(TAG, "Enterprise token has valid value.");
                sendPersonal = false;
                this.pushClient.setEnterpriseToken(enterpriseToken);
            }
            // Transfers resume with the tokens just stored, before the send or renewal is queued
            // on the push executor.
            TransferCommands.resumeAllTransfers(this.pushClient.personalToken, this.pushClient.enterpriseToken, this.pushClient.getAuthToken(), this.context);
            if (sendPersonal) {
                this.pushClient.setPersonalTokenAndSend(personalToken);
            } else {
                this.pushClient.renewEnterpriseToken();
            }
        }
    }

    @Override
    public void clearPersonalToken() {
        Utils.runOnMainThread(new ClearPersonalTokenTask(this));
    }

    public void pageLoaded(WebView view, String url, String token) {
        Utils.runOnMainThread(new PageLoadedTask(this, url, token));
    }

    @Override
    public void renewPersonalToken(ConnectionCallbacks callbacks) {
        Utils.runOnMainThread(new RenewPersonalTokenTask(this, callbacks));
    }

    /**
     * This and the other notifier calls below do nothing while notifier is null.
     */
    public void showCalendarReminder(BlendCalendarReminder reminder) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new ShowReminderTask(this, reminder));
        }
    }

    public void cancelType(AppChannel type) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new CancelTypeTask(this, type));
        }
    }

    @Override
    public void sendToken(String url) {
        String baseUrl = url;
        if (!url.startsWith("http://127.0.0.1:2708")) {
            baseUrl = "http://127.0.0.1:2708" + baseUrl;
        }
        DownloadContentService.startDownloadService(baseUrl, getPersonalToken(), getEnterpriseToken(), getAuthToken(), this.context);
    }

    public void showLockedNotification(String lockedMessageCount, String accountType, String url) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new ShowLockedNotificationTask(this, lockedMessageCount, accountType, url));
        }
    }

    public void postNotification(String sid, String mid, String title, String subtitle, AppChannel appChannel, String url) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new PostNotificationTask(this, sid, mid, title, subtitle, appChannel, url));
        }
    }

    public void showCalendarReminders(List reminders) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new UpdateListTask(this, reminders));
        }
    }

    /**
     * The url is removed only when one was found for the key.
     */
    public String getUrlAndClear(String urlKey) {
        String url = this.notifier.getUrl(urlKey);
        if (url != null) {
            this.notifier.removeUrl(urlKey);
        }
        return url;
    }

    @Override
    public void disconnect() {
        Utils.runOnMainThread(new PushDisconnectTask(this));
    }

    @Override
    public void renewEnterpriseToken(ConnectionCallbacks callbacks) {
        Utils.runOnMainThread(new RenewEnterpriseTokenTask(this, callbacks));
    }

    public void clearType(AppChannel type) {
        if (this.notifier != null) {
            Utils.runOnMainThread(new ClearTypeTask(this, type));
        }
    }

    public String getPersonalToken() {
        return this.pushClient.personalToken;
    }

    public String getEnterpriseToken() {
        return this.pushClient.enterpriseToken;
    }

    public boolean isConnected() {
        // Connected means the stored personal token is not empty. It starts as an empty string,
        // and PushChannel.clearPersonalToken sets it back to empty.
        return !"".equals(this.pushClient.personalToken);
    }

    String getAuthToken() {
        // Returns null when there is no push client.
        return this.pushClient != null ? this.pushClient.getAuthToken() : null;
    }

    public void reset() {
        // ResetTask cancels all notifications and then queues a close task on the push executor.
        Utils.runOnMainThread(new ResetTask(this));
    }

    public void cancelCalendar() {
        if (this.notifier != null) {
            Utils.runOnMainThread(new DismissAllTask(this));
        }
    }

    /**
     * PushChannel.onClose calls this, and the clearing is moved to the main thread.
     */
    public void onDisconnected() {
        if (this.notifier != null) {
            Utils.runOnMainThread(new DisconnectTask(this));
        }
    }
}
