/*
 * Extends a RecyclerView so that it reports vertical swipes longer than 50 pixels to an
 * OnVerticalReaderListener while still scrolling as usual. Like the horizontal reader, it takes
 * the start y from the first MOVE of a gesture and clears it on each release; touch exceptions are
 * not caught here.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalReader extends RecyclerView {

    /**
     * DownY 0 means no start has been captured, so a real start at y 0 is treated the same way.
     */
    public float DownY;
    public float UpY;

    public OnVerticalReaderListener onVerticalReaderListener;

    public VerticalReader(@NonNull Context context) {
        super(context);
    }

    public VerticalReader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalReader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnVerticalReaderListener getOnVerticalReaderListener() {
        return onVerticalReaderListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the first MOVE after a reset sets the start point.
                if (DownY == 0) {
                    DownY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                UpY = event.getY();
                // An upward travel of more than 50 pixels reports onUpScroll. For example, DownY
                // 800 and UpY 700 give 100. A release with no start captured (a tap with no move)
                // reports nothing. The event still reaches the list, so it scrolls as usual.
                if (DownY - UpY > 50) {
                    if (onVerticalReaderListener != null) {
                        onVerticalReaderListener.onUpScroll();
                    }
                } else if (DownY != 0 && UpY - DownY > 50) {
                    if (onVerticalReaderListener != null) {
                        onVerticalReaderListener.onDownScroll();
                    }
                }
                // Reset after every release so the next gesture starts fresh.
                DownY = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnVerticalReaderListener(OnVerticalReaderListener onVerticalReaderListener) {
        this.onVerticalReaderListener = onVerticalReaderListener;
    }

    /**
     * 监听接口
     */
    public interface OnVerticalReaderListener {

        /**
         * Finger moved up, which scrolls the list toward its end.
         */
        void onUpScroll();

        /**
         * Finger moved down after a captured start, which scrolls the list toward its top.
         */
        void onDownScroll();

    }

}
