/*
 * Holds the BBID login state (authenticated, guid, accountName) that the callback classes in this
 * package read and write directly. requestChallenge starts an IDS challenge. A successful
 * challenge leads to fetchProperties, and successful properties fill in the state and call
 * startRefreshTimers, which puts one TokenRefresher per token type on a shared Timer. The account
 * name is also kept in SharedPreferences, so a new instance reloads it. logout and clearIdentity
 * remove that stored name and reset the state.
 */
package com.garrobex.blend.bbid;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;
import com.garrobex.ids.IDS;
import com.garrobex.ids.RequestId;

import java.util.Timer;

public class BbidManager {
    static final String TAG = BbidManager.class.getSimpleName();

    // foundational information
    Context context;

    // authorized data
    boolean authenticated;
    /**
     * These start empty, but the constructor replaces accountName with the stored value, and
     * clearIdentity sets both fields to null.
     */
    String guid = "";
    String accountName = "";

    /**
     * This timer is shared by every refresher and retry. It stays null until startRefreshTimers
     * runs and is set back to null on logout.
     */
    Timer refreshTimer;

    public BbidManager(Context context) {
        this.context = context;

        // IDS is initialised here so that it is ready before the ids_set_option calls below and
        // every later ids_* call.
        IDS.init(this.context);

        Logger.debug(TAG, "BBID ecosystem : " + BbidConstants.ECOSYSTEM_SERVER_URL);

        // configure a non-default BBID ecosystem
        if (BbidConstants.ECOSYSTEM_SERVER_URL != null) {
            // Only reached when ECOSYSTEM_SERVER_URL is non-null; as declared it is null, so no ecosystem
            // option is set.
            IDS.ids_set_option(IDS.IDS_OPT_ECOSYSTEM, "str");
            IDS.ids_set_option(IDS.IDS_OPT_SERVER_URL, BbidConstants.ECOSYSTEM_SERVER_URL);
        }

        SharedPreferences preferences = this.context.getSharedPreferences(
                "com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", Context.MODE_PRIVATE);

        // If no name is stored, the null default makes accountName null rather than empty.
        accountName = preferences.getString("com.garrobex.blend.USER_BBID_ACCOUNT_NAME", null);
    }

    /**
     * The time is in milliseconds. When there is no timer, the task is silently dropped, which is
     * how pending refreshes and retries stop after logout. Each call wraps the Runnable in a new
     * DelegatingTimerTask because java.util.Timer rejects a TimerTask that has already been
     * scheduled.
     */
    final void scheduleTask(Runnable task, long time) {
        if (refreshTimer != null) {
            refreshTimer.schedule(new DelegatingTimerTask(this, task), time);
        }
    }

    /**
     * The stored name and the in-memory state are cleared whatever IDS later returns. The result
     * of ids_clear_identity is returned, and callers treat 0 as success.
     */
    final int clearIdentity() {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.garrobex.blend.USER_BBID_ACCOUNT_NAME", null);
            editor.apply();
        }

        // clear internal state
        authenticated = false;
        guid = null;
        accountName = null;

        BlendApplication app = BlendApplication.getInstance();

        app.getDevices().clear();
        app.removeHostRegistration();
        app.removeSipRegistration();
        return IDS.ids_clear_identity();
    }

    public int requestChallenge(boolean reset) {
        int rc;

        // clear IDS and force a new login
        if (reset) {
            // If clearing fails, no challenge is sent and the IDS error code is returned to the
            // caller.
            rc = clearIdentity();
            if (rc != 0) {
                Logger.error(TAG, "Unable to clear indentify. IDS.ids_clear_identity failed: " + rc);
                return rc;
            }
        }

        // request a challenge.  the challenge response via callbacks
        RequestId requestId = new RequestId();

        // The login outcome comes later through ChallengeSuccessCallback or
        // ChallengeFailureCallback; rc is only what ids_challenge itself returned.
        rc = IDS.ids_challenge(null, 0,
                new ChallengeSuccessCallback(this),
                new ChallengeFailureCallback(this),
                requestId);

        return rc;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void logout() {
        // The actual work runs in LogoutTask, handed to Utils.runOnMainThread.
        Utils.runOnMainThread(new LogoutTask(this));
    }

    public void fetchProperties() {
        RequestId requestId = new RequestId();

        IDS.ids_get_properties(null, 0,
                BbidConstants.PROPERTY_URNS,
                new PropertiesSuccessCallback(this),
                new PropertiesFailureCallback(this),
                requestId);
    }

    public void startRefreshTimers() {
        Logger.debug(TAG, "Start timer");

        // The old timer is cancelled so refreshes left over from an earlier login do not run
        // alongside the new ones.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        // The timer must be assigned before scheduleTask is called, since scheduleTask ignores a
        // null timer. Both token types are then fetched immediately, with a delay of 0.
        refreshTimer = new Timer("refreshTimer");
        scheduleTask(new TokenRefresher(this, "urn:bbid:v1:icrs-xplatform"), 0);
        scheduleTask(new TokenRefresher(this, "urn:bbid:v1:sipalaska"), 0);
    }
}
