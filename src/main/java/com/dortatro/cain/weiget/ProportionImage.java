/*
 * Forces a square image by taking the width from the width spec and using it as the height.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ProportionImage extends ImageView {
	public ProportionImage(Context context) {
		super(context);
	}

	public ProportionImage(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ProportionImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored and super.onMeasure is not called. For example, a width of
		// 300 gives a height of 300.
		setMeasuredDimension(width, width*1/1);
	}
}
