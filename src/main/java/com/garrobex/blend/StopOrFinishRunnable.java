/*
 * Two-step teardown: the first run sets pendingReconnect and shows the blank page; a later run, or
 * onPageFinished on about:blank, finishes the activity.
 */
package com.garrobex.blend;

class StopOrFinishRunnable implements Runnable {

	final WebViewActivity activity;

	StopOrFinishRunnable(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	  if (activity.pendingReconnect){
	    Logger.debug(WebViewActivity.logTag, "Finishing activity");
	    activity.finish();
	  } else {
	    Logger.debug(WebViewActivity.logTag, "Stopping WebView");
	    activity.pendingReconnect = true;
	    activity.showBlankPage();
	  }
	}
}
