/*
 * Sizes the image taller than it is wide, at one and a half times its width, using only the width
 * spec.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionImage3_2 extends ImageView {
	public ProportionImage3_2(Context context) {
		super(context);
	}

	public ProportionImage3_2(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ProportionImage3_2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height is width*3/2. For example, a width of 200 gives a height of 300. The height
		// spec is ignored, so the result may exceed it.
		setMeasuredDimension(width, width*3/2);
	}
}
