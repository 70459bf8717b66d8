/*
 * Base class for per-channel notification handlers. Each handler keeps its BlendNotifier and
 * channel and calls clearState when the clear broadcast arrives. cancel resets state and removes
 * the posted notification, using the channel name as tag and the port as id.
 */
package com.garrobex.blend.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

abstract class NotificationHandler {
    final BlendNotifier notifier;
    protected AppChannel type;
    public NotificationHandler(BlendNotifier notifier, AppChannel type) {
        this.notifier = notifier;
        this.type = type;
    }

    abstract int getIconResId();
    public boolean handleIntent(Intent intent) {
        boolean handled = false;
        String action = intent.getAction();

        if (action.equals("com.garrobex.blend.CLEAR_NOTIFICATION")) {
            clearState();
            handled = true;
        }
        return handled;
    }
    abstract void clearState();

    public void cancel() {
        clearState();
        NotificationManager nm = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(type.getName(), type.getPort());
    }
}
