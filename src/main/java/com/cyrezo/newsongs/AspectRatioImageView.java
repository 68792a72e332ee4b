/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, using flags and ratios read from
 * layout attributes in the constructor. onMeasure first turns the incoming measure specs into
 * content limits by subtracting padding. It can then tighten those limits to a fraction of a
 * chosen ancestor's size. Finally it derives one or both sides from the drawable's intrinsic size
 * and passes exact specs to ImageView.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of adjustMode; when it is the only bit set, onMeasure fixes the height from the
	 * available width and the drawable's ratio, leaving the width spec as given.
	 */
	private final boolean adjustWidthToHeight;
	/**
	 * Bit 2 of adjustMode; alone, it fixes the width from the available height. With both bits
	 * set, the drawable is scaled to fit inside both limits.
	 */
	private final boolean adjustHeightToWidth;
	
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's size, default 1.0; when both are 1.0 the ancestor lookup is
	 * skipped, even if parentViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		adjustWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 0x00000001) == 0x00000001;
		adjustHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 0x00000002) == 0x00000002;
		// NO_ID means no ancestor constraint.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All attribute values are copied into fields above, so the array can be returned here and
		// is not touched again.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content limits after padding; the branches below fill these, so they are what the
		// ancestor constraint tightens.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// If a parent view ID was specified, use this view's parents dimensions to further constrain the maximum width and height
		if (parentViewId != NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0))
		{
			ViewParent current = getParent();
			// Stops at the first parent that is not a View, so an id that matches no ancestor
			// leaves the limits unchanged.
			while (current instanceof View)
			{
				View parent = (View)current;
				if (parent.getId() == parentViewId)
				{
					if (parent != null)
					{
						final ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
						if (parentLayoutParams != null)
						{
							// Use the explicitly specified width or height of the parent view, falling back to its measured size.
							final double parentWidth = (parentLayoutParams.width > 0) ? parentLayoutParams.width : parent.getMeasuredWidth();
							final double parentHeight = (parentLayoutParams.height > 0) ? parentLayoutParams.height : parent.getMeasuredHeight();
							// Example: ancestor 1000 px wide, widthRatio 0.5, horizontal padding
							// 20 gives 480. This can only lower a limit, and a non-positive result
							// is ignored.
							final double constrainedMaxWidth = (parentWidth * widthRatio) - paddingWidth;
							final double constrainedMaxHeight = (parentHeight * heightRatio) - paddingHeight;
							if (constrainedMaxWidth > 0 && maxWidth > constrainedMaxWidth)
								maxWidth = constrainedMaxWidth;
							if (constrainedMaxHeight > 0 && maxHeight > constrainedMaxHeight)
								maxHeight = constrainedMaxHeight;
						}
						// Only the nearest ancestor with the id is used, even when it has no
						// layout params.
						break;
					}
				}
				current = current.getParent();
			}
		}
		
		Drawable d = getDrawable();

		// No drawable; do nothing.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (adjustWidthToHeight && adjustHeightToWidth) {
			// Get the scale for each edge of the drawable
			double preferredRatioWidth = d.getIntrinsicWidth();
			double preferredRatioHeight = d.getIntrinsicHeight();

			// No intrinsic size; do nothing
			if (preferredRatioWidth <= 0 || preferredRatioHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Example: 200x100 drawable, limits 300x300 give scales 1.5 and 3.0; the smaller, 1.5,
			// yields 300x150 content plus padding, so neither limit is exceeded.
			double widthScale = Math.abs(maxWidth / preferredRatioWidth);
			double heightScale = Math.abs(maxHeight / preferredRatioHeight);
			double scale = Math.min(widthScale, heightScale);
			widthSize = (int)(preferredRatioWidth * scale + 0.5) + paddingWidth;
			heightSize = (int)(preferredRatioHeight * scale + 0.5) + paddingHeight;
			// EXACTLY makes ImageView take these sizes instead of fitting the drawable itself.
			super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		} else if (adjustWidthToHeight) {
			double preferredRatioWidth = d.getIntrinsicWidth();
			if (preferredRatioWidth > 0) {
				// Example: maxWidth 300 and a 200x100 drawable give 0.5 + 150, truncated to 150,
				// plus vertical padding; adding 0.5 before the cast rounds to nearest.
				heightSize = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / preferredRatioWidth) + paddingHeight;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (adjustHeightToWidth) {
			double preferredRatioHeight = d.getIntrinsicHeight();
			if (preferredRatioHeight > 0) {
				// Mirror of the branch above: maxHeight 150 and a 200x100 drawable give a content
				// width of 300 plus horizontal padding.
				widthSize = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / preferredRatioHeight) + paddingWidth;
				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
