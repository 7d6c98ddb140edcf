package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This {@link ImageView} subclass can set its height from its width, its width
 * from its height, or both, so that the aspect ratio of its drawable is
 * preserved.
 *
 * The available width and height can also be limited to a fraction of the size
 * of an ancestor {@link View} with a given id.
 */
public class AspectRatioImageView extends ImageView
{

	private final int parentViewId;
	private final double heightRatio;
	private final double widthRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Bit 1 of the adjust attribute turns on adjustWidth and bit 2 turns on adjustHeight, so a
	 * value of 3 enables both.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray attributes =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);

		// -1 means no ancestor limit, and onMeasure then skips the ancestor search.
		this.parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Recycled only after every value has been read, because the TypedArray must not be used
		// afterwards.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int xPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int yPadding = this.getPaddingTop() + this.getPaddingBottom();

		// Content size is the spec size minus padding, and it can be negative when the padding is
		// larger.
		double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - yPadding;

		// limit the width and/or height to a fraction of a desired ancestor's size, if necessary
		if ((this.parentViewId != -1) && ((this.widthRatio != 1f) || (this.heightRatio != 1f)))
		{
			// The search starts at the direct parent. The first ancestor with the id is used, and
			// the loop stops there.
			View ancestor = (View)this.getParent();
			while (ancestor != null)
			{
				if (ancestor.getId() == this.parentViewId)
				{
					final ViewGroup.LayoutParams p = ancestor.getLayoutParams();
					if (p != null)
					{
						// A fixed layout size is preferred over the measured size. For example,
						// 1000px * 0.5 - 20 padding = 480.
						final double ancestorWidth =
							((p.width > 0) ? p.width : ancestor.getMeasuredWidth()) * this.widthRatio - xPadding;
						final double ancestorHeight =
							((p.height > 0) ? p.height : ancestor.getMeasuredHeight()) * this.heightRatio
								- yPadding;

						// only a positive ancestor size can reduce the available size
						if ((ancestorWidth > 0) && (maxWidth > ancestorWidth))
						{
							maxWidth = ancestorWidth;
						}
						if ((ancestorHeight > 0) && (maxHeight > ancestorHeight))
						{
							maxHeight = ancestorHeight;
						}
					}

					break;
				}
				ancestor = (View)ancestor.getParent();
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			// adjust both the width and height so that the image's aspect ratio is preserved
			if (this.adjustWidth && this.adjustHeight)
			{
				final double w = (double)drawable.getIntrinsicWidth();
				final double h = (double)drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall back to plain
				// measurement.
				if ((w > 0f) && (h > 0f))
				{
					// Uses the smaller scale so the image fits both ways. For example, 200x100 in
					// 300x300 gives min(1.5, 3) = 1.5, so 300x150.
					final double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					// Adding 0.5 before the cast rounds non-negative values to the nearest pixel.
					final int width = (int)(w * scale + 0.5d);
					final int height = (int)(h * scale + 0.5d);

					super.onMeasure(MeasureSpec.makeMeasureSpec(width + xPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height + yPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				return;
			}

			// keep the width and set the height so that the image's aspect ratio is preserved
			if (this.adjustWidth)
			{
				final double w = (double)drawable.getIntrinsicWidth();

				if (w > 0f)
				{
					// For example, a 400px width and a 200x100 image give 400 * 100 / 200 = 200px
					// of height.
					final int height = (int)(0.5d + maxWidth * drawable.getIntrinsicHeight() / w);
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(height + yPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				return;
			}

			// keep the height and set the width so that the image's aspect ratio is preserved
			if (this.adjustHeight)
			{
				final double h = (double)drawable.getIntrinsicHeight();

				if (h > 0f)
				{
					final int width = (int)(0.5d + maxHeight * drawable.getIntrinsicWidth() / h);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + xPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				return;
			}

		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
