/*
 * An ImageView that sizes itself to keep its drawable's intrinsic proportions, configured by XML
 * attributes that the constructor reads once into final fields. In onMeasure the available content
 * space is first optionally capped to a fraction of a chosen ancestor's size; the drawable is then
 * scaled into that space and the result is handed to ImageView's own measurement as exact specs.
 * When there is no drawable, no usable intrinsic size or no aspect flag, the incoming specs pass
 * through unchanged.
 */
package com.zennerel.instrumentalmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthAspect;
	private final boolean useHeightAspect;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);
        int aspect = a.getInt(R.styleable.AspectRatioImageView_aspect, 0);
        // Bit 0x01 derives height from width and bit 0x02 derives width from height; a value of 3
        // sets both, so the image is fitted inside both bounds.
        useWidthAspect = (aspect & 0x01) == 0x01;
        useHeightAspect = (aspect & 0x02) == 0x02;
    	// View.NO_ID means no ancestor cap; the width and height ratios default to 1.0.
    	parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspect_ratio_parent, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_width, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_height, 1.0f);
        // Every attribute must be read before recycle, since the TypedArray may not be used
        // afterwards.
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
		
		// This is the content box, with padding removed; under an UNSPECIFIED spec the size may be
		// 0, which makes these maxima zero or negative.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Constrain by width and height if parent view and width and height ratios specified
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find parent with specified id
			View parentView = null;
			// Walks up through every ancestor, not just the direct parent, until one has the
			// configured id; the view root above the top view is no View and ends the walk.
			for (ViewParent parentViewParent = getParent(); parentViewParent instanceof View; parentViewParent = parentViewParent.getParent()) {
				View candidate = (View)parentViewParent;
				if (candidate.getId() == parentViewId) {
					parentView = candidate;
					break;
				}
			}
			if (parentView != null) {
				ViewGroup.LayoutParams params = parentView.getLayoutParams();
				if (params != null) {
					// Constraint by width
					double parentMaxWidth = ((params.width > 0) ? params.width : parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
					// Constraint by height
					double parentMaxHeight = ((params.height > 0) ? params.height : parentView.getMeasuredHeight()) * heightRatio - paddingHeight;
					// The ancestor cap only ever shrinks the space, and a non-positive cap is
					// ignored.
					if (parentMaxWidth > 0.0 && maxWidth > parentMaxWidth)
						maxWidth = parentMaxWidth;
					if (parentMaxHeight > 0.0 && maxHeight > parentMaxHeight)
						maxHeight = parentMaxHeight; 
				}
			}
		}
		
		Drawable d = getDrawable();
        if (d != null) {
        	if (useWidthAspect && useHeightAspect) {
        		double w = d.getIntrinsicWidth();
        		double h = d.getIntrinsicHeight();
        		if (w > 0 && h > 0) {
        			// Taking the smaller scale keeps both sides in bounds: a 200x100 drawable in
        			// 300x300 gets min(1.5, 3) = 1.5 and becomes 300x150.
        			double x = Math.min(Math.abs(maxWidth/w),Math.abs(maxHeight/h));
        			// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        			w = w * x + 0.5;
        			h = h * x + 0.5;
        			super.onMeasure(MeasureSpec.makeMeasureSpec(((int)w) + paddingWidth, MeasureSpec.EXACTLY), 
        			    MeasureSpec.makeMeasureSpec(((int)h) + paddingHeight, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (useWidthAspect) {
        		double w = d.getIntrinsicWidth();
        		double h = d.getIntrinsicHeight();
        		if (w > 0) {
        			// Only the height is forced: a 200x100 drawable with maxWidth 300 gives 150.5,
        			// which truncates to 150 plus the vertical padding, while the width spec is
        			// passed through unchanged.
        			h = h * maxWidth / w + 0.5;
        			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)h) + paddingHeight, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (useHeightAspect) {
        		double w = d.getIntrinsicWidth();
        		double h = d.getIntrinsicHeight();
        		if (h > 0) {
        			// This mirrors the width case: the width is scaled from maxHeight and the
        			// height spec is kept.
        			w = w * maxHeight / h + 0.5;
        			super.onMeasure(MeasureSpec.makeMeasureSpec(((int)w) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}
