/*
 * Draws a scrim drawable over the system window inset strips of a LinearLayout, above its
 * children. It reads the drawable from the ScrimInsetsFrameLayout styleable, stays in
 * will-not-draw mode until fitSystemWindows supplies insets, and then paints the top, bottom, left
 * and right strips in draw. The drawable's callback points at the view only while it is attached.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Stays null until insets arrive, and draw skips the scrim until then.
	 */
	private Rect insetsRect;
	private Drawable scrimDrawable;
	/**
	 * One Rect reused for all four strips on every draw.
	 */
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context,
		AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsLinearLayout(Context context,
		AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		
		initAttributes(context, attributeSet, defStyle);
	}
	
	/**
	 * Only insetForeground is read; drawing stays off until fitSystemWindows enables it for a
	 * non-null drawable.
	 */
	private void initAttributes(Context context, AttributeSet attributeSet,
			int defStyle) {
		TypedArray cAttrs = context.obtainStyledAttributes(attributeSet,
			R.styleable.ScrimInsetsFrameLayout,
			defStyle, 0);
		
		if (cAttrs == null) {
			return;
		}
		
		// Get Scrim Drawable reference:
		scrimDrawable = cAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		cAttrs.recycle();
		
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int width = getWidth(), height = getHeight();
		
		if (insetsRect != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Translating by the scroll pins the strips to the visible edges. Example: width 720,
			// height 1280, insets top 48, bottom 96, left 0, right 24 give a top strip 0–48, a
			// bottom strip 1184–1280 and a right strip from x 696 to 720 between y 48 and 1184.
			canvas.translate(getScrollX(), getScrollY());
			
			// Draw the scrim at the top:
			scrimBounds.set(0, 0, width, insetsRect.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Draw the scrim at the bottom:
			scrimBounds.set(0, height - insetsRect.bottom,
					width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Draw the scrim on the left side:
			scrimBounds.set(0, insetsRect.top, insetsRect.left,
					height - insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Draw the scrim on the right side:
			scrimBounds.set(width - insetsRect.right, insetsRect.top,
					width, height - insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		insetsRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registering the view as callback lets the drawable request redraws while attached;
			// the callback is cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
		this.insetsCallback = onInsetsCallback;
	}

	public interface OnInsetsCallback { 
		
	}
}
