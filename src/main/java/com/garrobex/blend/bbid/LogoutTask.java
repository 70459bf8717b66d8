/*
 * Stops token refreshing first, so callbacks that arrive later cannot reschedule anything. It then
 * clears the identity. The login activity is opened as a new, cleared task only when clearIdentity
 * returns 0.
 */
package com.garrobex.blend.bbid;

import android.content.Intent;

import com.garrobex.blend.BlendBbidLoginActivity;

class LogoutTask implements Runnable {
    final BbidManager manager;

    LogoutTask(BbidManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.refreshTimer != null) {
            manager.refreshTimer.cancel();
            manager.refreshTimer.purge();
            manager.refreshTimer = null;
        }

        int rc = manager.clearIdentity();
        if (rc == 0) {
            Intent intent = new Intent(manager.context, BlendBbidLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            manager.context.startActivity(intent);
        }
    }
}
