/*
 * When run, stores a context and activity flags in static fields of IDS, with trace lines on entry
 * and exit; the flags are logged in hexadecimal.
 */
package com.garrobex.ids;

import android.content.Context;

final class ActivityContextTask implements Runnable {
    final Context context;
    final int activityFlags;

    ActivityContextTask(Context context, int activityFlags) {
        this.context = context;
        this.activityFlags = activityFlags;
    }

    @Override
    public void run() {
        Ln.t("enter IDS.do_setActivityContext startActivityContext=%s startActivityFlags=%x", this.context, this.activityFlags);
        try {
            // These statics are what the challenge UI flow later passes to LoginActivity as its
            // starting context and flags.
            IDS.activityContext = this.context;
            IDS.activityFlags = this.activityFlags;
        } finally {
            // The exit trace sits in finally, so it is written even if the body throws.
            Ln.t("exit IDS.do_setActivityContext startActivityContext=%s startActivityFlags=%x", this.context, this.activityFlags);
        }
    }
}
