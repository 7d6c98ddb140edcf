/*
 * Static helpers that read values from a context's theme. resolveAttr finds a theme resource such
 * as the toolbar theme, getThemedContext wraps a context in it, and the colour getters then read
 * that wrapped context.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups for the screens' toolbar and control colours. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource that a theme attribute names, such as the toolbar theme; 0 when there is none. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to the final value. resourceId is set only when the
		// attribute points at a resource, and an attribute missing from the theme gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context that applies a theme, such as the toolbar theme, over the given one. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's text colour, used for active controls. */
	static int getTextColor(Context themedContext) {
		return getThemeColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, used for controls that are off; the given colour when it has none. */
	static int getInactiveColor(Context themedContext, int activeColor) {
		TypedArray values = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// activeColor is the fallback, so with no secondary colour the inactive controls look the
		// same as the active ones.
		int color = values.getColor(0, activeColor);
		// recycle returns the TypedArray to the system, so values must not be read after it; the
		// colour is therefore read first.
		values.recycle();
		return color;
	}

	/** The colour that a theme attribute gives, such as colorPrimary. */
	static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// A missing attribute gives 0, which as an ARGB colour is fully transparent.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
