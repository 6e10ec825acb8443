/*
 * Extends a ViewPager so that, besides normal paging, it reports horizontal swipes longer than 50
 * pixels to an OnHorizontalReaderListener. The start x comes from the first MOVE of a gesture and
 * is cleared on each release, so DownX carries state between onTouchEvent calls. An
 * IllegalArgumentException from the pager's own touch handling is printed, and the event is
 * reported as not handled.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalReader extends ViewPager {

    /**
     * 0 means no start has been captured for the current gesture, so a real start at x 0 is
     * treated the same way.
     */
    public float DownX = 0;
    public float UpX = 0;

    public OnHorizontalReaderListener onHorizontalReaderListener;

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
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On this exception the event is not intercepted and the gesture stays with the child
        // page.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Taken from the first MOVE this view receives, not from DOWN; later MOVEs leave
                // it unchanged.
                if (DownX == 0) {
                    DownX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                UpX = event.getX();
                // A travel of more than 50 pixels counts as a swipe. For example, DownX 300 and
                // UpX 240 give 60, which is a left swipe. A release with no start captured (a tap
                // with no move) reports nothing. The event still reaches the pager afterwards, so
                // normal paging happens too.
                if (DownX - UpX > 50) {
                    if (onHorizontalReaderListener != null) {
                        onHorizontalReaderListener.onLeftScroll();
                    }
                } else if (DownX != 0 && UpX - DownX > 50) {
                    if (onHorizontalReaderListener != null) {
                        onHorizontalReaderListener.onRightScroll();
                    }
                }
                // Cleared after every release so that the next gesture captures a new start.
                DownX = 0;
                break;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void setOnHorizontalReaderListener(OnHorizontalReaderListener onHorizontalReaderListener) {
        this.onHorizontalReaderListener = onHorizontalReaderListener;
    }

    /**
     * 监听接口
     */
    public interface OnHorizontalReaderListener {

        /**
         * Finger moved left by more than 50 pixels.
         */
        void onLeftScroll();

        /**
         * Finger moved right by more than 50 pixels after a captured start.
         */
        void onRightScroll();

    }

}
