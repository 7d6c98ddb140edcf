/*
 * Builds and fires intents for links. App links map their host to an activity class in this
 * package, web links go to a browsable activity, and sms links go to a messaging intent.
 */
package com.BrimeVik.LDSHymns;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts what a link on a page asks for: a section of this app, a browser or a messaging app. */
final class ExternalIntents {

	private ExternalIntents() {
	}

	/**
	 * Opens the section that an app link names by its activity class, e.g. andromo://Audio382713.
	 * A path, as in andromo://Facebook66055/about.html, is handed on as the page to open.
	 * Returns false when the app has no such section.
	 */
	static boolean openAppUri(Activity activity, Uri uri) {
		String className = ExternalIntents.class.getPackage().getName() + "." + uri.getHost();
		// A negative index is taken as no such section, and nothing is started.
		if (ActivityHelper.getAppIndex(activity, className) < 0) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, className);
		// A bare "/" path, or no path, passes no page.
		if (uri.getPath() != null && uri.getPath().length() > 1) {
			intent.putExtra("com.BrimeVik.LDSHymns.NAVIGATION_PAGE", uri.getPath());
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens an address in a web browser; throws ActivityNotFoundException when there is none. */
	static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** The intent that writes a message to an sms: or smsto: link's number. */
	static Intent createIntent(Uri uri, String scheme) {
		// Only the scheme picks the action: smsto composes through SENDTO, and anything else is
		// viewed.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
