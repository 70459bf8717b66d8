/*
 * Listens for the ACTION_CONNECT_DISCONNECTED broadcast and, for that action only, has the owning
 * activity open its disconnect screen on the UI thread through DeviceDisconnectRunnable; other
 * actions are ignored.
 */
package com.garrobex.blend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDisconnectReceiver extends BroadcastReceiver {

	final WebViewActivity activity;

	DeviceDisconnectReceiver(WebViewActivity ownerActivity) {
		activity = ownerActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED".equals(action)) {
			Logger.debug(WebViewActivity.logTag,
					"Received device disconnection event");
			activity.runOnUiThread(new DeviceDisconnectRunnable(this));
		}
	}
}
