/*
 * A TextView that always reports itself focused, so a marquee ellipsis keeps scrolling without
 * real focus; focus changes reach the parent class only when they are gains.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Implements a TextView that has marquee when first created
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Dropping losses of focus means the marquee is never told to stop.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
