package com.BrimeVik.LDSHymns;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the app was built with: it shows no ad. The screens' ad
 * container (contentAdLayout) stays empty, and an interstitial hands straight on to what was to
 * follow it.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	public static void showInterstitial(Activity activity, Runnable next) {
		next.run();
	}

	public static void reset() {
	}

	public static void resume() {
	}
}
