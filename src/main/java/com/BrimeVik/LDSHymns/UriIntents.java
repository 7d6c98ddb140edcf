/*
 * Two pass-through hooks between the WebView and the intents it starts; each returns the very Uri
 * object it was given.
 */
package com.BrimeVik.LDSHymns;

import android.net.Uri;

/** Prepares the links that a web page hands to other apps. */
final class UriIntents {

	private UriIntents() {
	}

	/** The link as an intent's data. The callers' numbers name no known encoding, so the link goes on unchanged. */
	static Uri encode(Uri uri, int mode) {
		return uri;
	}

	/** The link for a browser outside the app: the WebView's links are already whole addresses, so it goes on unchanged. */
	static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
