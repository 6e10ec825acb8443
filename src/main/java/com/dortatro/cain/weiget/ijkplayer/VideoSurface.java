/*
 * A SurfaceView subclass that adds no behavior; it provides the four standard view constructors so
 * it can be created from code or from XML.
 */
package com.dortatro.cain.weiget.ijkplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurface extends SurfaceView {

	public VideoSurface(Context context) {
		super(context);
	}

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoSurface(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The four-argument View constructor exists only from API 21, which the annotation marks.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoSurface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
