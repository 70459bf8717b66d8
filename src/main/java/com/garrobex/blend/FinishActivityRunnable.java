/*
 * Task posted by BlendWebViewClient that finishes its client's activity.
 */
package com.garrobex.blend;

class FinishActivityRunnable implements Runnable {
	final BlendWebViewClient client;

	FinishActivityRunnable(BlendWebViewClient ownerClient) {
		client = ownerClient;
	}

	@Override
	public void run() {
		client.activity.finish();
	}
}
