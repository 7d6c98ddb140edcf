/*
 * Static helpers for a WebView's link handling: they check a link's scheme, format it for display
 * and strip the slashes from tel: links.
 */
package com.BrimeVik.LDSHymns;

import android.net.Uri;

/** Tests and tidies the links that a web page opens. */
final class UriChecks {

	/** The scheme of the app's own links, e.g. andromo://Audio382713, which name a section. */
	private static final String APP_SCHEME = "andromo";

	private static final int DISPLAY_LENGTH = 40;

	private UriChecks() {
	}

	static boolean isAppUri(Uri uri) {
		// A link with a null scheme, such as a relative one, is not an app link.
		return APP_SCHEME.equals(uri.getScheme());
	}

	/** The link as a person reads it, with its escapes decoded. */
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A tel: link without the slashes that pages often write after the scheme (tel://555). */
	static Uri normalize(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		return number.startsWith("//") ? Uri.fromParts(uri.getScheme(), number.substring(2), null) : uri;
	}

	/** In external mode, the links that still load in place: the app's bundled pages. */
	static boolean shouldStayInWebView(Uri uri) {
		return "file".equals(uri.getScheme());
	}

	static String shortenForDisplay(String url) {
		// A longer url keeps its first 39 characters plus an ellipsis, so the result is never
		// longer than 40. For example, a 50-character url becomes 39 characters and "…".
		return url.length() <= DISPLAY_LENGTH ? url : url.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
	}
}
