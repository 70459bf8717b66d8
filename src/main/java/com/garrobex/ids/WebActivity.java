/*
 * Base activity for web-view screens that logs each lifecycle step and may reset global cookie
 * state when it is destroyed. CookieTracker wraps the process-wide CookieManager and remembers its
 * accept setting. The static currentRequestId records the latest request using the web view.
 * onDestroy clears all cookies and restores the accept setting only when this activity's requestId
 * matches that id. An older activity destroyed after a newer request has started therefore leaves
 * the cookies to the newer one. requestId must be set before destruction whenever currentRequestId
 * is non-null, because its id is read there.
 */
package com.garrobex.ids;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Set;

abstract class WebActivity extends Activity {

	/**
	 * Snapshots acceptCookie at construction so restoreAceptCookies can return to the setting in
	 * force before this tracker was made.
	 */
	protected static class CookieTracker {

		private final Set trackedUrls;
		private final CookieManager cookieManager;
		private final boolean originalAcceptCookies;

		protected CookieTracker() {
			trackedUrls = new HashSet();
			cookieManager = CookieManager.getInstance();
			originalAcceptCookies = cookieManager.acceptCookie();
		}

		/**
		 * Removes every cookie held by the shared CookieManager, not just tracked URLs; trackId
		 * only appears in the log.
		 */
		public void clearCookies(RequestId trackId) {
			Ln.d("Clearing all cookies by request_id=%s", trackId);
			cookieManager.removeAllCookie();
		}

		public void restoreAceptCookies() {
			cookieManager.setAcceptCookie(originalAcceptCookies);
		}

		public void setAcceptCookies() {
			cookieManager.setAcceptCookie(true);
		}

		public void trackUrl(String urlString) {
			final Uri uri = Uri.parse(urlString);
			final String baseUrl = new Uri.Builder().scheme(uri.getScheme())
					.authority(uri.getAuthority()).path(uri.getPath()).build()
					.toString();
			trackedUrls.add(baseUrl);
		}
	}

	private final String tag;

	protected WebActivity(String targetTag) {
		tag = targetTag;
	}

	/**
	 * Static, so it is shared by every WebActivity instance and survives any single activity being
	 * destroyed.
	 */
	private static RequestId currentRequestId = null; // Keep track of the last
														// request id that
														// utilized or is
														// utilizing the web
														// view

	protected static void setCurrentRequestId(RequestId reqId) {
		currentRequestId = reqId;
	}

	protected CookieTracker cookieTracker;
	protected RequestId requestId;

	@Override
	protected void onDestroy() {
		Ln.t("WebActivity - %s request_id=%s onDestroy", tag,
				requestId);
		super.onDestroy();

		// Ids are compared by number rather than by reference, so any RequestId carrying the same
		// value counts as the current request.
		if ((currentRequestId == null)
				|| (currentRequestId.getRequestId() != requestId.getRequestId())) {
			// Another request is going on, it will deal with the cookie
			Ln.w(
							"WebActivity - %s request_id=%s onDestroy -- cookie will be taken care by request %s",
							tag, requestId, currentRequestId);
		} else {

			// A subclass that never assigned cookieTracker skips cookie cleanup entirely.
			if (cookieTracker != null) {
				cookieTracker.clearCookies(requestId);

				cookieTracker.restoreAceptCookies();
			}
		}
	}

	@Override
	public void onPause() {
		Ln.t("WebActivity - %s request_id=%s onPause", tag,
				requestId);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Ln.t("WebActivity - %s request_id=%s onRestart", tag,
				requestId);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Ln.t("WebActivity - %s request_id=%s onResume", tag,
				requestId);
		super.onResume();
	}

	@Override
	protected void onStart() {
		Ln.t("WebActivity - %s request_id=%s onStart", tag,
				requestId);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Ln.t("WebActivity - %s request_id=%s onStop", tag,
				requestId);
		super.onStop();
	}
}
