/*
 * Runs the danmaku edit panel inside a video controller. It inflates its own layout, wires eight
 * color swatches and three position buttons to an onListener callback, and slides an inner panel
 * in and out. openEditSettings shows the inner panel, and tapping the left strip hides it and
 * reports onBackClick 300 ms later. A color click passes the swatch index, from 1 to 8. A position
 * click asks the listener first and moves the icon highlight only if the listener returns true.
 */
package com.dortatro.cain.weiget.ijkplayer;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortatro.cain.R;

public class VideoControllerDanmakuEdit extends LinearLayout {
    /**
     * May stay null. Every click handler checks it before calling it, so without a listener clicks
     * are simply ignored.
     */
    public onListener listener;
    public Context context;

    public LinearLayout view_video_surface_controller_danmaku_edit_left;
    public RelativeLayout view_video_surface_controller_danmaku_edit_rl;
    public ImageView view_video_surface_controller_danmaku_edit_image_view_rl, view_video_surface_controller_danmaku_edit_image_view_top, view_video_surface_controller_danmaku_edit_image_view_bottom;
    public RelativeLayout view_video_surface_controller_danmaku_edit_color_1, view_video_surface_controller_danmaku_edit_color_2, view_video_surface_controller_danmaku_edit_color_3, view_video_surface_controller_danmaku_edit_color_4
            , view_video_surface_controller_danmaku_edit_color_5, view_video_surface_controller_danmaku_edit_color_6, view_video_surface_controller_danmaku_edit_color_7, view_video_surface_controller_danmaku_edit_color_8;

    /**
     * Both animations are loaded once in initView and reused on every show and hide of the inner
     * panel.
     */
    public Animation DanmakuEditShowAni;
    public Animation DanmakuEditHideAni;

    /**
     * All four constructors pass through initView, so the panel is built the same way whether it
     * is created in code or inflated from XML.
     */
    public VideoControllerDanmakuEdit(Context context) {
        super(context);
        initView(context);
    }

    public VideoControllerDanmakuEdit(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoControllerDanmakuEdit(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * This four-argument LinearLayout constructor exists only from API 21.
     */
    public VideoControllerDanmakuEdit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Attaching to this view makes the layout's views children of the panel, which is why the
        // findViewById lookups below can find them. The layout must contain every id looked up
        // here, or onClick will fail when it sets a listener on a null view.
        LayoutInflater.from(context).inflate(R.layout.view_video_surface_controller_danmaku_edit, this, true);
        view_video_surface_controller_danmaku_edit_left = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_left);
        view_video_surface_controller_danmaku_edit_rl = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_rl);
        view_video_surface_controller_danmaku_edit_image_view_rl = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_image_view_rl);
        view_video_surface_controller_danmaku_edit_image_view_top = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_image_view_top);
        view_video_surface_controller_danmaku_edit_image_view_bottom = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_image_view_bottom);
        view_video_surface_controller_danmaku_edit_color_1 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_1);
        view_video_surface_controller_danmaku_edit_color_2 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_2);
        view_video_surface_controller_danmaku_edit_color_3 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_3);
        view_video_surface_controller_danmaku_edit_color_4 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_4);
        view_video_surface_controller_danmaku_edit_color_5 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_5);
        view_video_surface_controller_danmaku_edit_color_6 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_6);
        view_video_surface_controller_danmaku_edit_color_7 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_7);
        view_video_surface_controller_danmaku_edit_color_8 = this.findViewById(R.id.view_video_surface_controller_danmaku_edit_color_8);

        DanmakuEditShowAni = AnimationUtils.loadAnimation(context, R.anim.danmaku_edit_show_ani);
        DanmakuEditHideAni = AnimationUtils.loadAnimation(context, R.anim.danmaku_edit_hide_ani);
        // Has to run last, because it dereferences every view field assigned above.
        onClick();
    }

    /**
     * Each handler is guarded on this whole view's visibility, not on the inner panel's, so taps
     * are ignored only while the entire panel is GONE.
     */
    private void onClick() {
        view_video_surface_controller_danmaku_edit_color_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is the swatch's position, 1 for the first swatch, not a color
                // value. Mapping it to an actual color is up to the listener.
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(1);
            }
        });

        view_video_surface_controller_danmaku_edit_color_2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as swatch 1; this passes index 2.
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(2);
            }
        });

        view_video_surface_controller_danmaku_edit_color_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same guard applies to swatches 3 to 8, each passing its own index.
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(3);
            }
        });

        view_video_surface_controller_danmaku_edit_color_4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(4);
            }
        });

        view_video_surface_controller_danmaku_edit_color_5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(5);
            }
        });

        view_video_surface_controller_danmaku_edit_color_6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(6);
            }
        });

        view_video_surface_controller_danmaku_edit_color_7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(7);
            }
        });

        view_video_surface_controller_danmaku_edit_color_8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null)
                    listener.onDanmakuColorChange(8);
            }
        });

        view_video_surface_controller_danmaku_edit_image_view_rl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The center button sends code 1 and is styled only if the listener accepts the
                // change.
                if (getVisibility() != GONE && listener != null) {
                    // If the listener returns false, all three icons stay as they were. This keeps
                    // the highlight in step with what the listener actually applied.
                    if (listener.onDanmakuPositionChange(1)) {
                        // All three icons are first reset to their unfocused images, and then the
                        // clicked one is switched to its focus image. This leaves exactly one
                        // highlighted, whichever button was highlighted before.
                        view_video_surface_controller_danmaku_edit_image_view_rl.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_center);
                        view_video_surface_controller_danmaku_edit_image_view_top.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_top);
                        view_video_surface_controller_danmaku_edit_image_view_bottom.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_bottom);
                        view_video_surface_controller_danmaku_edit_image_view_rl.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_center_focus);
                    }
                }
            }
        });

        view_video_surface_controller_danmaku_edit_image_view_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null) {
                    // The top button sends code 5 and uses the same reset-then-focus sequence as
                    // the center button.
                    if (listener.onDanmakuPositionChange(5)) {
                        view_video_surface_controller_danmaku_edit_image_view_rl.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_center);
                        view_video_surface_controller_danmaku_edit_image_view_top.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_top);
                        view_video_surface_controller_danmaku_edit_image_view_bottom.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_bottom);
                        view_video_surface_controller_danmaku_edit_image_view_top.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_top_focus);
                    }
                }
            }
        });

        view_video_surface_controller_danmaku_edit_image_view_bottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() != GONE && listener != null) {
                    // The bottom button sends code 4. After an accepted change, the bottom icon is
                    // the only one highlighted.
                    if (listener.onDanmakuPositionChange(4)) {
                        view_video_surface_controller_danmaku_edit_image_view_rl.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_center);
                        view_video_surface_controller_danmaku_edit_image_view_top.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_top);
                        view_video_surface_controller_danmaku_edit_image_view_bottom.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_bottom);
                        view_video_surface_controller_danmaku_edit_image_view_bottom.setImageResource(R.mipmap.view_video_surface_controller_danmaku_edit_bottom_focus);
                    }
                }
            }
        });

        // Swallows clicks so they don't fall through to the views behind the panel.
        view_video_surface_controller_danmaku_edit_rl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        view_video_surface_controller_danmaku_edit_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inner panel is set GONE before the hide animation starts, so it stops taking
                // touches right away while the animation runs.
                view_video_surface_controller_danmaku_edit_rl.setVisibility(View.GONE);
                view_video_surface_controller_danmaku_edit_rl.startAnimation(DanmakuEditHideAni);
                // onBackClick is deferred by 300 ms instead of being called here. The Handler is
                // created on the thread running this click handler, so the callback runs on that
                // thread's looper. The listener is checked only when the Runnable fires, so a
                // listener cleared in the meantime is not called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onBackClick();
                    }
                }, 300);
            }
        });
    }

    /**
     * Returns whatever setListener last stored, which may be null.
     */
    public onListener getListener() {
        return listener;
    }

    public void setListener(onListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks from the panel's buttons. Each one runs only while the panel is not GONE.
     */
    public interface onListener {

        void onBackClick();

        /**
         * Receives 1 from the center button, 5 from the top button and 4 from the bottom button.
         * Returning true accepts the change and moves the icon highlight to the clicked button.
         */
        boolean onDanmakuPositionChange(int mposition);

        /**
         * Receives the swatch index, from 1 to 8.
         */
        void onDanmakuColorChange(int mcolor);

    }


    /**
     * Pairs with the left strip's click, which hides the inner panel. The show animation restarts
     * on every call, even if the panel is already visible.
     */
    public void openEditSettings() {
        view_video_surface_controller_danmaku_edit_rl.setVisibility(View.VISIBLE);
        view_video_surface_controller_danmaku_edit_rl.startAnimation(DanmakuEditShowAni);
    }

}
