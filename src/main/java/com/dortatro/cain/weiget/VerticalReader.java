/*
 * Extends RecyclerView to also report vertical swipe direction: onTouchEvent takes the y of the
 * first move as the start, compares it with the y at release, and calls onUpScroll or onDownScroll
 * on its listener, then hands the event to RecyclerView so scrolling is unchanged.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalReader extends RecyclerView {
    public OnVerticalReaderListener onVerticalReaderListener;
    /**
     * A DownY of 0 stands for no start captured; it is filled on the first ACTION_MOVE and reset
     * to 0 after each release, so each gesture starts fresh.
     */
    public float DownY;
    public float UpY;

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
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // ACTION_DOWN is ignored; the start comes from the first move instead.
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (DownY == 0) {
                    DownY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                UpY = ev.getY();
                // For example, a start at 800 and a release at 650 give 150 > 50, an upward swipe,
                // which ComicReader treats as moving forward. A release with no start captured (a
                // tap with no move) reports nothing.
                if ((DownY - UpY) > 50) {//向上滑动
                    if (onVerticalReaderListener != null) {
                        onVerticalReaderListener.onUpScroll();
                    }
                } else if (DownY != 0 && (UpY - DownY) > 50) {//向下滑动
                    if (onVerticalReaderListener != null) {
                        onVerticalReaderListener.onDownScroll();
                    }
                }
                DownY = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnVerticalReaderListener(OnVerticalReaderListener onVerticalReaderListener) {
        this.onVerticalReaderListener = onVerticalReaderListener;
    }

    public interface OnVerticalReaderListener {
        void onUpScroll();

        void onDownScroll();
    }
}
