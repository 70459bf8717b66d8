/*
 * Handles the properties returned after a successful challenge. The uid value goes into the
 * manager's guid, and the username goes into accountName and into SharedPreferences. The manager
 * is then marked authenticated, a successful property result is broadcast, and token refresh
 * timers are started.
 */
package com.garrobex.blend.bbid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.Logger;
import com.garrobex.ids.IGetPropertiesCallback;
import com.garrobex.ids.Property;

class PropertiesSuccessCallback implements IGetPropertiesCallback {
    final BbidManager manager;

    PropertiesSuccessCallback(BbidManager manager) {
        this.manager = manager;
    }

    @Override
    public void call(int code, Property[] properties) {
        Logger.debug(BbidManager.TAG, "Successfully retrieved bbid properties");

        boolean foundGuid = false;

        // The email and swguid values are ignored. If a name appears more than once, the last
        // value wins.
        for (Property property : properties) {
            if (property.name.equals("urn:bbid:uid")) {
                // A null or empty value is only logged and is still stored, so guid can end up
                // null or empty.
                if (property.value == null || property.value.equals("")) {
                    Logger.error(BbidManager.TAG, "BBID response contains no GUID.");
                }

                manager.guid = property.value;
                foundGuid = true;

            } else if (property.name.equals("urn:bbid:username")) {
                if (property.value == null || property.value.equals("")) {
                    Logger.error(BbidManager.TAG, "BBID response contains no bbid account name.");
                }

                manager.accountName = property.value;

                // store account name in the shared preference
                SharedPreferences preferences = manager.context.getSharedPreferences(
                        "com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", Context.MODE_PRIVATE);

                // The name is stored under the same key the manager's constructor reads, so it
                // survives a restart.
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("com.garrobex.blend.USER_BBID_ACCOUNT_NAME", property.value);
                    editor.apply();
                }
            }
        }

        if (!foundGuid) {
            Logger.error(BbidManager.TAG, "Failed to obtain GUID from BBID properties");
        }

        // This is set even when no GUID was found; a missing GUID is only logged.
        manager.authenticated = true;

        // The success broadcast goes out before the refresh timers start.
        Intent intent = new Intent("com.blackberrry.blendaccountmanager.INTENT_PROPERTY_RESULT");
        intent.putExtra("com.blackberrry.blendaccountmanager.BLEND_ACCOUNT_SUCCESS", true);
        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent);

        // start refreshing the auth tokens
        manager.startRefreshTimers();
    }
}
