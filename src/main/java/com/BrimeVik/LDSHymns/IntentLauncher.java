/*
 * Wraps an activity and an intent as a Runnable, so starting the activity waits until whatever
 * holds the launcher calls run().
 */
package com.BrimeVik.LDSHymns;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run: what follows an interstitial ad once it is closed or skipped. */
final class IntentLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	IntentLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
