// Stand-in for the analytics tracker: accepts every call from any thread and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public boolean setCustomVar(int index, String name, String value) {
		return true;
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	/** Nothing is queued, so nothing is sent. */
	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
