/*
 * Sizes the image to half its width in height, using only the width spec from the parent.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionImage2_4 extends ImageView {
	public ProportionImage2_4(Context context) {
		super(context);
	}

	public ProportionImage2_4(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ProportionImage2_4(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored. For example, a width of 300 gives a height of 600/4 = 150,
		// and an odd width of 301 gives 150.
		setMeasuredDimension(width, width*2/4);
	}
}
