/*
 * Measures the soft keyboard with an invisible popup laid over the activity's content view. The
 * popup is zero pixels wide and full height, and its window resizes for the input method. After
 * each layout pass, onLayoutChanged compares the screen height with the bottom of the visible
 * frame, keeps the difference per orientation, and passes it to the KeyboardListener. show must
 * run once the root view is attached, and close detaches the listener before dismissing.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dortatro.cain.R;

/**
 * 软键盘弹出窗口
 */

public class SoftKeyboardPopup extends PopupWindow {

    public KeyboardListener listener;
    public Activity activity;
    public View contentView;//布局视图
    public View rootView;//根视图
    public int landscapeKeyboardHeight;//横屏时虚拟软键盘高度
    public int portraitKeyboardHeight;//竖屏时虚拟软键盘高度

    @SuppressLint("InflateParams")
    public SoftKeyboardPopup(final Activity activity) {
        super(activity);
        this.activity = activity;
        //构造布局
        contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_keyboard_layout, null, false);
        setContentView(contentView);

        //调整窗口大小，并始终显示软键盘
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        //取得根视图
        rootView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup from showing across the screen, while full height lets its
        // visible frame follow the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        //监听全局布局方法完成窗口初始化
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null) {
                    onLayoutChanged();
                }
            }
        });
    }

    /**
     * 布局更改监听回调
     */
    public final void onLayoutChanged() {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int screenOrientation = getOrientation();
        // Screen height minus the visible bottom: with a 1920-pixel display and a frame ending at
        // 1200, the keyboard height is 720.
        int keyboardHeight = point.y - rect.bottom;
        //若可见区域底部超出屏幕高度，通知监听
        if (keyboardHeight < 0) {
            if (listener != null) {
                listener.onKeyboardShown(-keyboardHeight);
            }
        }
        //若键盘高度为0，通知监听
        if (keyboardHeight == 0) {
            notifyListener(0, screenOrientation);
        //若为竖屏，记录竖屏键盘高度，通知监听
        } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitKeyboardHeight = keyboardHeight;
            notifyListener(keyboardHeight, screenOrientation);
        //其他状态通知监听
        } else {
            this.landscapeKeyboardHeight = keyboardHeight;
            notifyListener(keyboardHeight, screenOrientation);
        }

    }

    /**
     * 弹出窗口显示
     */
    public void show() {
        // A view not yet attached has no window token, so calling this too early, or while already
        // showing, does nothing.
        if (!isShowing() && rootView.getWindowToken() != null) {
            //设置背景色
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //设置窗口显示在根视图窗口
            showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * 关闭
     */
    public void close() {
        // The listener is cleared first, so layout passes during dismissal notify no one.
        this.listener = null;
        this.dismiss();
    }

    /**
     * 弹出窗口高度变化监听接口
     */
    public interface KeyboardListener {

        /**
         * 弹出窗口展示
         *
         * @param keyboardHeight 键盘高度
         */
        void onKeyboardShown(int keyboardHeight);

        /**
         * 弹出窗口状态变更
         *
         * @param keyboardHeight     键盘高度
         * @param screenOrientation  屏幕方向
         */
        void onKeyboardStateChanged(int keyboardHeight, int screenOrientation);
    }

    /**
     * 屏幕方向
     *
     * @return screen orientation
     */
    public final int getOrientation() {
        // Returns one of the Configuration.ORIENTATION_* constants, read at call time, so rotation
        // is reflected on the next layout pass.
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * 设置弹出窗口高度变化监听
     */
    public void setListener(KeyboardListener listener) {
        // Only one listener is held; setting another replaces the previous one.
        this.listener = listener;
    }

    /**
     * 通知监听
     *
     * @param keyboardHeight 键盘高度
     * @param screenOrientation  屏幕方向
     */
    public final void notifyListener(int keyboardHeight, int screenOrientation) {
        if (listener != null) {
            listener.onKeyboardStateChanged(keyboardHeight, screenOrientation);
        }
    }

}
