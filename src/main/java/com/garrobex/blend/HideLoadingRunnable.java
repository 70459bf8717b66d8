package com.garrobex.blend;

import android.view.View;

/**
 * Hides the client's loading indicator unconditionally; GONE also frees its layout space.
 */
class HideLoadingRunnable implements Runnable {
	final BlendWebViewClient client;

	HideLoadingRunnable(BlendWebViewClient ownerClient) {
		client = ownerClient;
	}

	@Override
	public void run() {
		client.loadingIndicator.setVisibility(View.GONE);
	}
}
