/*
 * Delayed task that shows the loading indicator only if the client is still loading when it runs.
 */
package com.garrobex.blend;

import android.view.View;

class ShowLoadingRunnable implements Runnable {

	final BlendWebViewClient client;

	ShowLoadingRunnable(BlendWebViewClient ownerClient) {
		client = ownerClient;
	}

	@Override
	public void run() {
		if (client.loading) {
			client.loadingIndicator.setVisibility(View.VISIBLE);
		}
	}
}
