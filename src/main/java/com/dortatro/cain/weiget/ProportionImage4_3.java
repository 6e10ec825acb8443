/*
 * Sizes the image taller than it is wide, at four thirds of its width, using only the width spec.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionImage4_3 extends ImageView {
	public ProportionImage4_3(Context context) {
		super(context);
	}

	public ProportionImage4_3(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ProportionImage4_3(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height is width*4/3, truncated. For example, a width of 300 gives 400, and a width
		// of 100 gives 133. The height spec is ignored.
		setMeasuredDimension(width, width*4/3);
	}
}
