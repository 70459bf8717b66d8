/*
 * Click handler for the device list's logout control. It calls logout on the application's
 * BbidManager when one exists and never touches the activity it holds.
 */
package com.garrobex.blend;

import android.view.View;

import com.garrobex.blend.bbid.BbidManager;

class SelectDeviceLogoutClickListener implements View.OnClickListener {
    final BlendSelectDeviceActivity activity;

    SelectDeviceLogoutClickListener(BlendSelectDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // This click logs out rather than reloading; nothing happens when no login manager exists.
        BbidManager loginManager = BlendApplication.getInstance().getLoginManager();
        if (loginManager != null) {
            loginManager.logout();
        }
    }
}
