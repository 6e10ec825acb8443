/*
 * Stand-in for the dou361 ijkplayer widgets (com.dou361.ijkplayer.widget), which are not served
 * here: a plain stand-in on android.widget.VideoView with only the members the app calls.
 */
package com.dou361.ijkplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** A VideoView, which itself measures to the video's aspect ratio within its parent (AR_ASPECT_FIT_PARENT). */
public class IjkVideoView extends VideoView {

    private int aspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The ratio is stored but never read, so layout stays VideoView's own; ijkplayer applies it to
     * its render view.
     */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }
}
