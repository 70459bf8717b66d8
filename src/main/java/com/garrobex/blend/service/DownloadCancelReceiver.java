/*
 * Receives the cancel-download broadcast and marks the download named by its request id as
 * cancelled in the service's shared cancelFlags map, which that download's copy loop reads on its
 * worker thread.
 */
package com.garrobex.blend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.blend.Logger;

class DownloadCancelReceiver extends BroadcastReceiver {

    final DownloadContentService service;

    DownloadCancelReceiver(DownloadContentService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.garrobex.blendbroadcastinfo.ACTION_CANCEL_ATTACHMENT_DOWNLOAD")) {
            int request = intent.getExtras().getInt("com.garrobex.blend.intent.extra.EXTRA_ATTACHMENT_REQUEST_ID");
            Logger.warn(DownloadContentService.logTag, "Received request to cancel attachment " +
                    "downlaod for id:" + request);
            // False means cancelled; put replaces the true a running task stored, and a cancel
            // stored before the task starts is kept by that task's putIfAbsent.
            service.cancelFlags.put(request, false);
        }
    }
}
