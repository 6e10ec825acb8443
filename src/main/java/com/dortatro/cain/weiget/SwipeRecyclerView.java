/*
 * Provides a RecyclerView that neither intercepts nor handles touches, so the user cannot scroll
 * it, until canSwipe is set true.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeRecyclerView extends RecyclerView {

	public SwipeRecyclerView(@NonNull Context context) {
		super(context);
	}

	public SwipeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 标记  控件能否滑动
	 */
	public boolean canSwipe = false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// When canSwipe is false, the && short-circuits, super is never called, and false is
		// returned, so child views still receive the touches.
		return canSwipe && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// When canSwipe is false, the event is not consumed and super never sees it. Toggling the
		// flag mid-gesture takes effect on the next event.
		return canSwipe && super.onTouchEvent(e);
	}
	/**
	 * 是否能够滑动
	 */
	public boolean isCanSwipe() {
		return canSwipe;
	}
	public void setCanSwipe(boolean canSwipe) {
		this.canSwipe = canSwipe;
	}

}
