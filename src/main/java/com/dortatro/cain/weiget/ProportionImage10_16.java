/*
 * Sizes the image to a 16:10 landscape shape, deriving its height from the width the parent
 * allows.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionImage10_16 extends ImageView {
	public ProportionImage10_16(Context context) {
		super(context);
	}

	public ProportionImage10_16(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ProportionImage10_16(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Integer division truncates the result. For example, a width of 320 gives a height of
		// 200, and a width of 100 gives 1000/16 = 62.
		setMeasuredDimension(width, width*10/16);
	}
}
