/*
 * A static entry point that AndromoActivity.onStop calls for every screen; its body is empty, so
 * it keeps no state between calls.
 */
package com.BrimeVik.LDSHymns;

import android.app.Activity;

/**
 * App-wide hook for the screens' lifecycle. The usage tracking that it fed is not part of this
 * build, so a stopping screen needs no work here.
 */
final class AppLifecycle {

	private AppLifecycle() {
	}

	static void onActivityStop(Activity activity) {
	}
}
