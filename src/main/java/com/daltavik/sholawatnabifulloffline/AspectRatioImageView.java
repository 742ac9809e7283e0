package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that resizes itself while preserving the aspect ratio of its
 * drawable.
 *
 * The available size can be limited by the size of an ancestor view (selected
 * by its id), multiplied by a width and a height ratio.
 */

public class AspectRatioImageView extends ImageView {
	
	// values of the fit flags
	private static final int FIT_PARENT_WIDTH = 1;
	private static final int FIT_PARENT_HEIGHT = 2;
	
	// true if the view fits the available width (fitWidth) or height (fitHeight)
	private final boolean fitWidth, fitHeight;
	// resource id of the ancestor view whose size limits this view, -1 if none
	private final int parentId;
	// ratios to apply to parent size when calculating view's size
	private final double widthRatio, heightRatio; 

	public AspectRatioImageView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}
	public AspectRatioImageView(Context ctx, AttributeSet attrs, int defStyle) {

		super(ctx, attrs, defStyle);
		
		// setting values from AttributeSet
		TypedArray attrArray = ctx.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The first attribute is a bit mask: 1 fits the width, 2 fits the height, and 3 sets both
		// flags.
		fitWidth = ((attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_PARENT_WIDTH) == FIT_PARENT_WIDTH);
		fitHeight = ((attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & FIT_PARENT_HEIGHT) == FIT_PARENT_HEIGHT);
		
		// The -1 default means no ancestor limits the size, so the ancestor search is skipped.
		parentId = attrArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		
		// parentSize ratios
		// a width ratio of 1.5 means make view's width 1.5 times parent's width 
		// a height ratio of 1.5 means make view's height 1.5 times parent's height 
		widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// All reads must happen before recycle(), because the TypedArray must not be used after
		// it.
		attrArray.recycle();
	}
		
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
		Drawable drawable;  // drawable of this view

		int padHoriz = getPaddingLeft() + getPaddingRight();
		
		int padVert = getPaddingTop() + getPaddingBottom();
		
		// These are content sizes with padding removed. Padding is added back when the exact specs
		// are built. The ancestor search below only runs when parentId is set and at least one
		// ratio differs from 1.0.
		double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - padHoriz;
		double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - padVert;
		
		// if an ancestor's size limits the view's size, then shrink the
		// available width and height to the ancestor's scaled size
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// iterate over parent hierarchy of this view, looking for parent 
			// that's size defines this view's size
			// The root's parent is the window's ViewRootImpl, which is no View, so the search ends there.
			ViewParent ancestor = getParent();
			while (ancestor instanceof View) {
				View ancestorView = (View)ancestor;
				if (ancestorView.getId() == parentId) {
					// found it
					ViewGroup.LayoutParams lpg = ancestorView.getLayoutParams();

					if (lpg != null) {
						double w, h; // width and height of parent in pixels;
						
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured width, which may still
						// be 0. Example: width 400, ratio 0.5, padding 20 gives a limit of 180.
						w = (lpg.width > 0) ? lpg.width : ancestorView.getMeasuredWidth();
						w *= widthRatio;
						w -= padHoriz;
						
						h = (lpg.height > 0) ? lpg.height : ancestorView.getMeasuredHeight();
						h *= heightRatio;
						h -= padVert;
						
						// Limits only shrink the space, never grow it. A limit of zero or less,
						// e.g. from an unmeasured ancestor, is ignored.
						if (w > 0.0 && availableWidth > w) {
							availableWidth = w;
						}
						if (h > 0.0 && availableHeight > h) {
							availableHeight = h;
						}
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				
				ancestor = ancestorView.getParent();
			}
		}
		
		// Get the view's drawable, which is presumably a Bitmap
		drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				
				// scale the drawable to fit both the available width and height
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring.
				if (w <= 0.0 || h <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// The smaller scale keeps both sides inside the space. Example: a 200x100 drawable
				// in 300x300 gives scale 1.5, so 300x150.
				double scale = Math.min(
						Math.abs(availableWidth / w),
						Math.abs(availableHeight / h));
				// round to whole pixels
				w = w * scale + 0.5; 
				h = h * scale + 0.5; 

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)w + padHoriz, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)h + padVert, MeasureSpec.EXACTLY));
				
			} else if (fitWidth) {

				// scrunch height to preserve ratio
				double w = drawable.getIntrinsicWidth();
				if (w <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The width spec passes through unchanged. Example: availableWidth 300 with a
				// 200x100 drawable gives a height of 150.
				double h = (availableWidth * drawable.getIntrinsicHeight()) / w;

				h = h + 0.5; // drop fraction of pixel
				
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)h + padVert, MeasureSpec.EXACTLY));
				
			} else if (fitHeight) {
				
				// squish width to preserve ratio
				double h = drawable.getIntrinsicHeight();
				
				if (h <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The height spec passes through unchanged. Example: availableHeight 150 with a
				// 200x100 drawable gives a width of 300.
				double w = (availableHeight * drawable.getIntrinsicWidth()) / h;
				
				w = w + 0.5; // drop fraction of pixel

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)w + padHoriz, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				
			} else {
				
				// old-fashioned image view
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		} else {
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
