package com.garlano.ituner.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A list or grid cell whose height follows its width: height = width * ratio. A ratio of 1 gives a
 * square; 1/3 a row as wide as three grid cells.
 */
public class SquareRelativeLayout extends RelativeLayout {

	private float ratio = 1f;

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		// A new ratio changes the measured height, so layout must run again.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is ignored. A width of 300 px with ratio 1/3 measures to an
		// exact height of 100.
		int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * ratio);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
