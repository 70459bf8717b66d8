/*
 * Routes each broadcast that BlendNotifier registers to the handler stored for the channel named
 * in the intent's type extra.
 */
package com.garrobex.blend.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.blend.Logger;

class NotificationReceiver extends BroadcastReceiver {
    final BlendNotifier notifier;

    NotificationReceiver(BlendNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            AppChannel type = (AppChannel) extras.getSerializable("NOTIFICIATION_TYPE_KEY");
            NotificationHandler handler = (NotificationHandler) notifier.handlers.get(type);

            // A missing extras bundle or a channel with no handler raises an exception on these
            // lines; the catch logs it so it does not escape onReceive.
            handler.handleIntent(intent);
        } catch (Exception e) {
            Logger.errorWithThrowable(BlendNotifier.TAG, "Received invalid broadcast event", e);
        }
    }
}
