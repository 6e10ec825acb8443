/*
 * Extends ViewPager to also report horizontal swipe direction: onTouchEvent records the x of the
 * first move, compares it with the release x, and calls onLeftScroll or onRightScroll on its
 * listener before the normal ViewPager handling runs.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalReader extends ViewPager {
    public OnHorizontalReaderListener onHorizontalReaderListener;
    /**
     * A DownX of 0 means no start captured yet; it is set on the first ACTION_MOVE, not on
     * ACTION_DOWN, and cleared on every release.
     */
    public float DownX = 0;
    public float UpX = 0;

    public HorizontalReader(@NonNull Context context) {
        super(context);
    }

    public HorizontalReader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OnHorizontalReaderListener getOnHorizontalReaderListener() {
        return onHorizontalReaderListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (DownX == 0) {
                    DownX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                UpX = ev.getX();
                // For example, a start at 300 and a release at 200 give 100 > 50, a left swipe.
                // Moves within 50 pixels either way report nothing, and so does a release with no
                // start captured (a tap with no move).
                if ((DownX - UpX) > 50) {//向左滑动
                    if (onHorizontalReaderListener != null) {
                        onHorizontalReaderListener.onLeftScroll();
                    }
                } else if (DownX != 0 && (UpX - DownX) > 50) {//向右滑动
                    if (onHorizontalReaderListener != null) {
                        onHorizontalReaderListener.onRightScroll();
                    }
                }
                DownX = 0;
                break;
        }
        // The event is always passed on, so paging works as usual and the return value is the
        // ViewPager's.
        return super.onTouchEvent(ev);
    }

    public void setOnHorizontalReaderListener(OnHorizontalReaderListener onHorizontalReaderListener) {
        this.onHorizontalReaderListener = onHorizontalReaderListener;
    }

    /**
     * Left means the finger moved toward smaller x, which ComicReader treats as moving forward.
     */
    public interface OnHorizontalReaderListener {
        void onLeftScroll();

        void onRightScroll();
    }

}
