/*
 * Gives a Gallery a cover-flow look: each child shrinks the farther its center lies from the
 * gallery's horizontal center, and gets one of two caller-set color filters depending on whether
 * it is the selected view. onSizeChanged caches that center, getChildStaticTransformation measures
 * each child's distance from it while drawing, and transformImageView turns the distance into a
 * scale-and-shift matrix. Every constructor turns static transformations on, without which the
 * gallery never asks for the per-child matrix; every child must be an ImageView.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public class WarpFlow extends Gallery {

	private int coverflowCenterX;
	private final boolean enabled = true;
	private ColorFilter selectedFilter;
	private ColorFilter unselectedFilter;

	public WarpFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public WarpFlow(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public WarpFlow(final Context paramContext) {
		super(paramContext);
		setStaticTransformationsEnabled(true);
	}

	public void setSelectedFilter(ColorFilter filter) {
        this.selectedFilter = filter;
    }
    public void setUnselectedFilter(ColorFilter filter) {
    	this.unselectedFilter = filter;
    }
	  
	@Override
	protected boolean getChildStaticTransformation(final View child, final Transformation transformation) {
		// calculate the child's center
		final int childCenter = child.getLeft() + (child.getWidth() / 2);

		// calculate the distance of the child from the center of the coverflow
		final int distance = Math.abs(childCenter - coverflowCenterX);

		// reset the transformation from the last use
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		transformImageView((ImageView) child, transformation, distance);
		return true;
	}

	private void transformImageView(ImageView child, Transformation transformation, int distance) {
		Matrix imageMatrix = transformation.getMatrix();

		float imageWidth = child.getWidth();
		float imageHeight = child.getHeight();

		final float distancePerMaximum = imageWidth * 1.5f ;
		// With width 100 the limit is 150 px: a child 75 px off center gets 0.5, so scale 0.4 +
		// 0.5 * 0.6 = 0.7; at 150 px or more it stays at 0.4, and centered it keeps 1.0.
		final float maximumPoint = Math.min(1.0f, distance / distancePerMaximum); // at 1.0f, the image is at its smallest scale
		final float invertedMaximumPoint = 1.0f - maximumPoint;

		float scale = 0.4f; // 0.4f is the smallest scale an image gets
		scale += (invertedMaximumPoint * 0.6f);

		imageMatrix.setScale(scale, scale);

		// Scaling about the origin pulls the image toward its top-left corner; shifting by half
		// the lost size re-centers it, so 100 px at 0.7 moves 15 px right.
		float translateValue = (imageWidth / 2) * (1.0f-scale);
		imageMatrix.postTranslate(translateValue, (imageHeight / 2) * (1.0f-scale));

		//Depending upon the image selection we are setting image filters
		if (child != getSelectedView()) {
			child.getDrawable().setColorFilter(unselectedFilter);
		} else {
			child.getDrawable().setColorFilter(selectedFilter);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		final int coverFlowWidth = getWidth();

		final int coverFlowPaddingLeft = getPaddingLeft();
		final int coverFlowPaddingRight = getPaddingRight();
		final int centerX = coverFlowPaddingLeft + ((coverFlowWidth - coverFlowPaddingLeft - coverFlowPaddingRight) / 2);

		coverflowCenterX = centerX;

		super.onSizeChanged(w, h, oldw, oldh);
	}
}
