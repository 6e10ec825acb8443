/*
 * A video player's control overlay: it inflates its layout, wires the buttons, seek bar and a
 * full-area gesture board, and forwards each user action to one VideoControllerListener that the
 * host sets. Touches on the gesture board become seeks (horizontal drags), onLightChange steps
 * (vertical drags starting on the left half), onVideoChange steps (vertical drags starting on the
 * right half), long presses, and single or double taps told apart by a 200 ms delay. Play/pause,
 * lock, full-screen and danmaku-visibility state live in public fields that the click handlers
 * flip and the setters overwrite. A clock loop started in initView repaints the time and the
 * settings button every 500 ms until the view is detached.
 */
package com.dortatro.cain.weiget.ijkplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The listener is read from videoControllerListener at event time, so one set after construction
 * still receives events. The next-episode button, the gesture board's move and release paths and
 * the danmaku send button call it directly, so it has to be set before the overlay takes input.
 */
public class VideoControllerNormal extends LinearLayout {
    /**
     * These view references are filled once by findViewById in initView, after the layout is
     * inflated into this view.
     */
    public ImageView view_video_surface_controller_normal_image_back,
            view_video_surface_controller_normal_danmaku_edit,
            view_video_surface_controller_normal_image_full_screen,
            view_video_surface_controller_normal_image_status,
            view_video_surface_controller_image_barrage,
            view_video_surface_controller_normal_image_next_episode,
            view_video_surface_controller_image_settings,
            view_video_surface_controller_image_lock,
            view_video_surface_controller_normal_image_battery;
    public TextView view_video_surface_controller_normal_text_progress_now,
            view_video_surface_controller_image_danmaku_send,
            view_video_surface_controller_normal_text_progress_max,
            view_video_surface_controller_normal_text_episode_name,
            view_video_surface_controller_normal_text_time,
            view_video_surface_controller_normal_text_battery;
    public LinearLayout view_video_surface_controller_normal_bottom,
            view_video_surface_controller_normal_top,
            view_video_surface_controller_linear_layout_barrage;
    public SeekBar view_video_surface_controller_normal_seek_bar;
    public EditText view_video_surface_controller_normal_edit_text_barrage;
    public RelativeLayout view_video_surface_controller_normal_gesture_board;
    public VideoControllerListener videoControllerListener;
    public CainApplication cainApplication;
    /**
     * Passed to onLightChange and onVideoChange. An upward drag sends TYPE_REMOVE on the left half
     * but TYPE_ADD on the right half, so the two sides map direction oppositely.
     */
    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;
    /**
     * VideoStatus holds START or PAUSE (the default 0 is START). ScrollType is 0 for no seek, 1
     * for a backward drag and 2 for a forward drag. addProgress and removeProgress hold the seek
     * target from the last move until ACTION_UP commits it.
     */
    public int VideoStatus = 0, ScrollType, addProgress, removeProgress;
    public static final int START = 0;
    public static final int PAUSE = 1;
    /**
     * Loaded once in initView and reused, so the same instance restarts each time it is started on
     * a view.
     */
    public Animation HiddenAnimation, ShowAnimation, TopShowAni, TopHideAni, BottomShowAni, BottomHideAni, DanmakuEnter, DanmakuLeft;

    /**
     * x1 and y1 are the down point. y1 is moved to the current y after each vertical step, so the
     * next step is measured from there. x2 and y2 are the latest move point.
     */
    public float x1, x2, y1, y2;
    /**
     * isGesture becomes true once a move passes 50 px from the down point, and is cleared on
     * ACTION_UP. While it is true, long presses are ignored. isHorizontalScroll and
     * isVerticalScroll are reset on each down, and whichever is set first locks the drag to that
     * axis.
     */
    public boolean isGesture, isLongClick = false, isHorizontalScroll = false, isVerticalScroll = false, isChangeLight = false, isBarrageVisibility = true, isScreenLock = false, isFullScreen = false;
    /**
     * Counts gesture-board taps that land before the pending tap runnable runs.
     */
    public int clickNum = 0;
    public Context mContext;
    /**
     * Created on the constructing thread's Looper, normally the main thread. It runs the tap timer
     * and the icon swap after the danmaku row is shown.
     */
    public Handler handler = new Handler();
    /**
     * A second tap posted within 200 ms of the first is read as a double tap.
     */
    public static final long CLICK_INTERVAL_TIME = 200;
    /**
     * A 24-hour hour:minute pattern; for example, 2:05 pm shows as 14:05.
     */
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Every constructor stores the context and fetches the application object before initView,
     * because initView reads its danmaku flags.
     */
    public VideoControllerNormal(Context context) {
        super(context);
        mContext = context;
        cainApplication = CainApplication.getInstance();
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        cainApplication = CainApplication.getInstance();
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        cainApplication = CainApplication.getInstance();
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        cainApplication = CainApplication.getInstance();
        initView();
    }

    private void initView() {
        // attachToRoot is true, so the layout's views become children of this LinearLayout, which
        // is why findViewById on this finds them.
        LayoutInflater.from(mContext).inflate(R.layout.view_video_surface_controller_normal, this, true);

        view_video_surface_controller_normal_danmaku_edit = findViewById(R.id.view_video_surface_controller_normal_danmaku_edit);
        view_video_surface_controller_image_lock = findViewById(R.id.view_video_surface_controller_image_lock);
        view_video_surface_controller_image_danmaku_send = findViewById(R.id.view_video_surface_controller_image_danmaku_send);
        view_video_surface_controller_normal_text_episode_name = findViewById(R.id.view_video_surface_controller_normal_text_episode_name);
        view_video_surface_controller_normal_edit_text_barrage = findViewById(R.id.view_video_surface_controller_normal_edit_text_barrage);
        view_video_surface_controller_image_barrage = findViewById(R.id.view_video_surface_controller_image_barrage);
        view_video_surface_controller_normal_image_back = findViewById(R.id.view_video_surface_controller_normal_image_back);
        view_video_surface_controller_normal_image_status = findViewById(R.id.view_video_surface_controller_normal_image_status);
        view_video_surface_controller_normal_gesture_board = findViewById(R.id.view_video_surface_controller_normal_gesture_board);
        view_video_surface_controller_normal_top = findViewById(R.id.view_video_surface_controller_normal_top);
        view_video_surface_controller_normal_bottom = findViewById(R.id.view_video_surface_controller_normal_bottom);
        view_video_surface_controller_normal_text_progress_now = findViewById(R.id.view_video_surface_controller_normal_text_progress_now);
        view_video_surface_controller_normal_text_progress_max = findViewById(R.id.view_video_surface_controller_normal_text_progress_max);
        view_video_surface_controller_normal_image_full_screen = findViewById(R.id.view_video_surface_controller_normal_image_full_screen);
        view_video_surface_controller_normal_seek_bar = findViewById(R.id.view_video_surface_controller_normal_seek_bar);
        view_video_surface_controller_normal_image_next_episode = findViewById(R.id.view_video_surface_controller_normal_image_next_episode);
        view_video_surface_controller_linear_layout_barrage = findViewById(R.id.view_video_surface_controller_linear_layout_barrage);
        view_video_surface_controller_normal_text_time = findViewById(R.id.view_video_surface_controller_normal_text_time);
        view_video_surface_controller_normal_text_battery = findViewById(R.id.view_video_surface_controller_normal_text_battery);
        view_video_surface_controller_normal_image_battery = findViewById(R.id.view_video_surface_controller_normal_image_battery);
        view_video_surface_controller_image_settings = findViewById(R.id.view_video_surface_controller_image_settings);

        //限制开启且没有发送权限时禁止发送弹幕
        if (!cainApplication.canSendBarrage && cainApplication.danmakuLimitEnabled) {
            view_video_surface_controller_normal_edit_text_barrage.setHint("已被禁止发送弹幕");
            view_video_surface_controller_normal_edit_text_barrage.setEnabled(false);
        }

        ShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.show);
        HiddenAnimation = AnimationUtils.loadAnimation(mContext, R.anim.hidden);
        TopShowAni = AnimationUtils.loadAnimation(mContext, R.anim.top_show);
        TopHideAni = AnimationUtils.loadAnimation(mContext, R.anim.top_hide);
        BottomShowAni = AnimationUtils.loadAnimation(mContext, R.anim.bottom_show);
        BottomHideAni = AnimationUtils.loadAnimation(mContext, R.anim.bottom_hide);
        DanmakuEnter = AnimationUtils.loadAnimation(mContext, R.anim.danmaku_enter);
        DanmakuLeft = AnimationUtils.loadAnimation(mContext, R.anim.danmaku_left);
        // Listeners are attached only after every view reference is found, since onListener
        // dereferences them.
        onListener();
        // Starts the clock loop: timeRunnable sends a message, handleMessage repaints and reposts
        // timeRunnable 500 ms later.
        timeHandler.post(timeRunnable);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void onListener() {
        // Returning false leaves every key to the EditText's default handling.
        view_video_surface_controller_normal_edit_text_barrage.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        view_video_surface_controller_normal_danmaku_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like most handlers here, it does nothing while the overlay is GONE, so hidden
                // controls don't act.
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onDanmakuEditClick();
                }
            }
        });

        view_video_surface_controller_image_settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onSettingsClick();
                }
            }
        });

        // Locking hides the whole overlay. Since this handler returns while GONE, the unlock
        // branch runs only after something shows the overlay again, such as
        // setDynamicVisibility(VISIBLE).
        view_video_surface_controller_image_lock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    if (isScreenLock) {
                        // Unlocking only swaps the icon and notifies. The top and bottom bars are
                        // re-enabled by the show paths (tap or setDynamicVisibility), not here.
                        isScreenLock = false;
                        view_video_surface_controller_image_lock.setImageResource(R.drawable.finish_barrage_btn);
                        if (videoControllerListener != null) {
                            videoControllerListener.onScreenLock(isScreenLock);
                        }
                    } else {
                        isScreenLock = true;
                        view_video_surface_controller_image_lock.setImageResource(R.drawable.lock_btn);
                        view_video_surface_controller_normal_top.setEnabled(false);
                        view_video_surface_controller_normal_bottom.setEnabled(false);
                        startAnimation(HiddenAnimation);
                        setVisibility(GONE);
                        if (videoControllerListener != null) {
                            videoControllerListener.onScreenLock(isScreenLock);
                        }
                    }
                }
            }
        });

        // The listener is told first, then the flag flips and the row animates. 400 ms later the
        // button icon is swapped. Only the swap posted on handler, after showing, can be dropped
        // by handler.removeCallbacksAndMessages. The one after hiding uses its own Handler.
        view_video_surface_controller_image_barrage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    if (isBarrageVisibility) {
                        videoControllerListener.onBarrageVisibility(GONE);
                        isBarrageVisibility = false;
                        view_video_surface_controller_linear_layout_barrage.setVisibility(GONE);
                        view_video_surface_controller_linear_layout_barrage.startAnimation(DanmakuLeft);
                        new Handler().postDelayed(danmakuShowRunnable, 400);
                    } else {
                        videoControllerListener.onBarrageVisibility(VISIBLE);
                        isBarrageVisibility = true;
                        view_video_surface_controller_linear_layout_barrage.setVisibility(VISIBLE);
                        view_video_surface_controller_linear_layout_barrage.startAnimation(DanmakuEnter);
                        handler.postDelayed(danmakuHideRunnable, 400);
                    }
                }
            }
        });

        // Runs whether or not the overlay is visible, unlike the other buttons.
        view_video_surface_controller_normal_image_next_episode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoControllerListener.onNextEpisodeClick();
            }
        });


        // onTouch always returns false, so the board's own click and long-click handling still
        // receive the same events.
        view_video_surface_controller_normal_gesture_board.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isScreenLock) {
                    return false;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = motionEvent.getX();
                        y1 = motionEvent.getY();
                        // A new press clears the per-drag state. isGesture is left as it is here,
                        // because ACTION_UP clears it.
                        ScrollType = 0;
                        removeProgress = 0;
                        addProgress = 0;
                        isHorizontalScroll = false;
                        isVerticalScroll = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While a long press is active, moves are ignored so the press cannot turn
                        // into a seek or a light step.
                        if (!isLongClick) {
                            x2 = motionEvent.getX();
                            y2 = motionEvent.getY();
                            // A 50 px dead zone on each axis. From a down at (100,100), a move to
                            // (140,100) is not a gesture, while (151,100) is.
                            if (x2 > x1 + 50 || x2 < x1 - 50 || y2 > y1 + 50 || y2 < y1 - 50)
                                isGesture = true;
                            if (isGesture) {
                                // Horizontal is tried first, and only while no vertical drag has
                                // been chosen. Once horizontal is chosen, the vertical block below
                                // is skipped for the rest of the drag.
                                if (!isVerticalScroll) {
                                    if (x1 - x2 > 50) {
                                        isHorizontalScroll = true;
                                        // Sent on every qualifying move event, not once per drag.
                                        videoControllerListener.onSeekBarTrackingStart(0);
                                        // 1: 向左滑动后退
                                        ScrollType = 1;
                                        // The cast applies to the distance before multiplying, so
                                        // each pixel is 50 progress units, measured from the down
                                        // point and subtracted from the bar's current progress.
                                        // With progress 10000 and a 100.7 px left drag: 100*50 =
                                        // 5000, so removeProgress is 5000. The bar itself is not
                                        // moved here.
                                        removeProgress = view_video_surface_controller_normal_seek_bar.getProgress() - (int) Math.abs(x1 - x2) * 50;
                                        // Clamped to 0, both the value sent to onSeekBarChange
                                        // and removeProgress, which ACTION_UP passes to
                                        // onGestureSeekTo.
                                        if (removeProgress < 0) {
                                            removeProgress = 0;
                                            videoControllerListener.onSeekBarChange(0);
                                        } else {
                                            videoControllerListener.onSeekBarChange(removeProgress);
                                        }
                                    } else if (x2 - x1 > 50) {
                                        isHorizontalScroll = true;
                                        videoControllerListener.onSeekBarTrackingStart(0);
                                        // 2: 向右滑动前进
                                        ScrollType = 2;
                                        // The same scale forward. With progress 10000 and an 80 px
                                        // right drag, addProgress is 14000. If the max is 12000,
                                        // the clamp below makes it 12000.
                                        addProgress = view_video_surface_controller_normal_seek_bar.getProgress() + (int) Math.abs(x2 - x1) * 50;
                                        // Clamped to the bar's max, both the value sent to
                                        // onSeekBarChange and addProgress, which ACTION_UP passes.
                                        if (addProgress > view_video_surface_controller_normal_seek_bar.getMax()) {
                                            addProgress = view_video_surface_controller_normal_seek_bar.getMax();
                                            videoControllerListener.onSeekBarChange(view_video_surface_controller_normal_seek_bar.getMax());
                                        } else {
                                            videoControllerListener.onSeekBarChange(addProgress);
                                        }
                                    }
                                }
                                // The side is chosen by x1, where the finger landed, so a drag
                                // that crosses the middle stays on its first side.
                                if (!isHorizontalScroll) {
                                    if (y1 - y2 > 50) {
                                        isVerticalScroll = true;
                                        if (x1 < (cainApplication.screenWidth / 2)) {
                                            // On the left a step fires past 50 px of travel. On
                                            // the right the inner test needs more than 60 px. For
                                            // example, a 55 px right-side drag locks the vertical
                                            // axis but sends nothing yet.
                                            if (y1 - y2 > 20) {
                                                // Moving y1 to the current y makes the next step
                                                // need a full threshold of new travel. A 130 px
                                                // upward drag on the left therefore fires two steps
                                                // at most, depending on how the move events fall.
                                                y1 = y2;
                                                videoControllerListener.onLightChange(TYPE_REMOVE);
                                                // Makes ACTION_UP send onCancelChangeLight.
                                                // Right-side steps set no such flag.
                                                isChangeLight = true;
                                            }
                                        } else {
                                            if (y1 - y2 > 60) {
                                                y1 = y2;
                                                videoControllerListener.onVideoChange(TYPE_ADD);
                                            }
                                        }
                                    } else if (y2 - y1 > 50) {
                                        isVerticalScroll = true;
                                        if (x1 < (cainApplication.screenWidth / 2)) {
                                            if (y2 - y1 > 20) {
                                                y1 = y2;
                                                videoControllerListener.onLightChange(TYPE_ADD);
                                                isChangeLight = true;
                                            }
                                        } else {
                                            if (y2 - y1 > 60) {
                                                y1 = y2;
                                                videoControllerListener.onVideoChange(TYPE_REMOVE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release: end any long press, end any light change, then commit a seek
                        // only for a horizontal drag.
                        if (isLongClick) {
                            videoControllerListener.onCancelLongClick();
                            isLongClick = false;
                        }
                        if (isChangeLight) {
                            videoControllerListener.onCancelChangeLight();
                            isChangeLight = false;
                        }
                        if (isGesture) {
                            if (isHorizontalScroll) {
                                if (ScrollType == 1) {
                                    // removeProgress and addProgress are already clamped to the
                                    // bar's range by the move handler. The int widens to the long
                                    // parameter.
                                    videoControllerListener.onGestureSeekTo(removeProgress);
                                } else {
                                    videoControllerListener.onGestureSeekTo(addProgress);
                                }
                            }
                        }
                        // Cleared here so the next press can become a long click.
                        isGesture = false;
                        break;
                }
                return false;
            }
        });

        // Returning true consumes the press, so the board's click listener does not also run on
        // release. A press that has already moved past the 50 px dead zone is not reported.
        view_video_surface_controller_normal_gesture_board.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isScreenLock) {
                    return true;
                }
                if (videoControllerListener != null && !isGesture) {
                    isLongClick = true;
                    videoControllerListener.onLongClick();
                }
                return true;
            }
        });

        // onProgressChanged ignores fromUser, so setSeekBarNow calls from the host also reach
        // onSeekBarChange while the overlay is visible.
        view_video_surface_controller_normal_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onSeekBarChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onSeekBarTrackingStart(seekBar.getProgress());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onSeekBarTrackingStop(seekBar.getProgress());
                }
            }
        });

        // Each tap bumps clickNum and posts a check 200 ms later. The first check to run reads the
        // count, acts, clears every pending post on handler, including later taps' checks, and
        // resets the count. Taps at 0 and 120 ms give clickNum 2 at 200 ms, which is a double tap.
        // Three quick taps give 3, which does nothing.
        view_video_surface_controller_normal_gesture_board.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNum++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A single tap toggles the whole overlay with the same animations as
                        // setDynamicVisibility.
                        if (clickNum == 1) {
                            if (getVisibility() == GONE) {
                                view_video_surface_controller_normal_top.setEnabled(true);
                                view_video_surface_controller_normal_bottom.setEnabled(true);
                                view_video_surface_controller_normal_top.startAnimation(TopShowAni);
                                view_video_surface_controller_normal_bottom.startAnimation(BottomShowAni);
                                startAnimation(ShowAnimation);
                                setVisibility(VISIBLE);
                            } else {
                                view_video_surface_controller_normal_top.setEnabled(false);
                                view_video_surface_controller_normal_bottom.setEnabled(false);
                                view_video_surface_controller_normal_top.startAnimation(TopHideAni);
                                view_video_surface_controller_normal_bottom.startAnimation(BottomHideAni);
                                startAnimation(HiddenAnimation);
                                setVisibility(GONE);
                            }
                        } else if (clickNum == 2) {
                            if (videoControllerListener != null) {
                                videoControllerListener.onDoubleTap();
                            }
                        }
                        // This removes every pending post on handler, which also includes a
                        // not-yet-run danmakuHideRunnable.
                        handler.removeCallbacksAndMessages(null);
                        clickNum = 0;
                    }
                }, CLICK_INTERVAL_TIME);
            }
        });

        // The listener is notified before the flag flips. The icon then shows the mode a further
        // click would switch to. The settings button follows the flag on the next clock tick, up
        // to 500 ms later.
        view_video_surface_controller_normal_image_full_screen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onFullScreenClick();
                    if (isFullScreen) {
                        isFullScreen = false;
                        view_video_surface_controller_normal_image_full_screen.setImageResource(R.drawable.video_full_screen);
                    } else {
                        isFullScreen = true;
                        view_video_surface_controller_normal_image_full_screen.setImageResource(R.drawable.video_half_screen);
                    }
                }
            }
        });
        view_video_surface_controller_normal_image_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    videoControllerListener.onBackClick();
                    // Leaving full screen here hides the settings button on the next clock tick.
                    // The full-screen icon is not reset.
                    if(isFullScreen){
                        isFullScreen = false;
                    }
                }
            }
        });
        view_video_surface_controller_normal_image_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == GONE) {
                    return;
                }
                if (videoControllerListener != null) {
                    // Any VideoStatus other than START or PAUSE makes the button do nothing.
                    switch (VideoStatus) {
                        case START:
                            VideoStatus = PAUSE;
                            view_video_surface_controller_normal_image_status.setImageResource(R.drawable.video_pause);
                            videoControllerListener.onPauseClick();
                            break;
                        case PAUSE:
                            VideoStatus = START;
                            view_video_surface_controller_normal_image_status.setImageResource(R.drawable.video_play);
                            videoControllerListener.onStartClick();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        view_video_surface_controller_image_danmaku_send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored. Whitespace-only text still counts as content.
                if (view_video_surface_controller_normal_edit_text_barrage.getText().toString().isEmpty()){
                    return;
                }
                // The text is read for sending before the field is cleared. Reversing the two
                // calls would send an empty string.
                CloseKeyBoard(view_video_surface_controller_normal_edit_text_barrage, mContext);
                videoControllerListener.onBarrageSend(view_video_surface_controller_normal_edit_text_barrage.getText().toString());
                videoControllerListener.onDanmakuFocusChange(true);
                view_video_surface_controller_normal_edit_text_barrage.setText("");
            }
        });
    }

    /**
     * Called only from the clock loop, so setFullScreen and the full-screen and back buttons show
     * or hide the settings button up to 500 ms later.
     */
    private void onUpdateItem(){
        if (isFullScreen){
            view_video_surface_controller_image_settings.setVisibility(VISIBLE);
        }else {
            view_video_surface_controller_image_settings.setVisibility(GONE);
        }
    }

    /**
     * An anonymous Handler bound to the constructing thread's Looper. Each message repaints the
     * clock, refreshes the settings button and schedules one more message. A second
     * timeHandler.post(timeRunnable) would start a second parallel chain.
     */
    public Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            view_video_surface_controller_normal_text_time.setText(simpleDateFormat.format(Calendar.getInstance().getTime()));
            onUpdateItem();
            timeHandler.postDelayed(timeRunnable, 500);
        }
    };

    // 发送消息刷新时间显示
    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // The message is obtained from handler, but sendMessage on timeHandler makes
            // timeHandler its target, so timeHandler.handleMessage receives it.
            timeHandler.sendMessage(handler.obtainMessage());
        }
    };

    // 移除时停止时间循环
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This drops both the pending runnable and any queued message, ending the loop. Nothing
        // restarts it if the same instance is attached again.
        timeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The text always shows the value. The icon uses 13-point bands: 1-12, 13-25, 26-38, 39-51,
     * 52-64, 65-77, 78-90 and 91-100. For example, 50 falls in 39-51. A value of 0 or outside
     * 1-100 leaves the icon unchanged.
     */
    public void setBattery(int battery) {
        view_video_surface_controller_normal_text_battery.setText(battery + "%");
        if (battery > 0 && battery < 13) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_20_120);
        } else if (battery >= 13 && battery < 26) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_30_120);
        } else if (battery >= 26 && battery < 39) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_50_120);
        } else if (battery >= 39 && battery < 52) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_60_120);
        } else if (battery >= 52 && battery < 65) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_80_120);
        } else if (battery >= 65 && battery < 78) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_90_120);
        } else if (battery >= 78 && battery < 91) {
            view_video_surface_controller_normal_image_battery.setImageResource(R.drawable.ic_battery_ic_battery_full_120);
        } else if (battery >= 91 && battery <= 100) {
            view_video_surface_controller_normal_image_battery.setImageResource(2131165297);
        }
    }

    public void setTitle(String Title) {
        this.view_video_surface_controller_normal_text_episode_name.setText(Title);
    }

    public String getTitle() {
        return this.view_video_surface_controller_normal_text_episode_name.getText().toString();
    }

    public void setSeekBarMax(int max) {
        view_video_surface_controller_normal_seek_bar.setMax(max);
    }

    /**
     * Moving the bar fires onProgressChanged, so this also reaches onSeekBarChange while the
     * overlay is visible.
     */
    public void setSeekBarNow(int now) {
        view_video_surface_controller_normal_seek_bar.setProgress(now);
    }

    public void setMaxTime(String max) {
        view_video_surface_controller_normal_text_progress_max.setText(max);
    }

    public void setNowTime(String max) {
        view_video_surface_controller_normal_text_progress_now.setText(max);
    }

    /**
     * This sets the icon the same way the status button does, and also calls onStartClick or
     * onPauseClick. A host that calls it from those callbacks re-enters them.
     */
    public void setVideoStatus(int videoStatus) {
        this.VideoStatus = videoStatus;
        switch (VideoStatus) {
            case START:
                view_video_surface_controller_normal_image_status.setImageResource(R.drawable.video_play);
                if (videoControllerListener != null) {
                    videoControllerListener.onStartClick();
                }
                break;
            case PAUSE:
                view_video_surface_controller_normal_image_status.setImageResource(R.drawable.video_pause);
                if (videoControllerListener != null) {
                    videoControllerListener.onPauseClick();
                }
                break;
            default:
                break;
        }
    }

    public boolean isFullScreen() {
        return this.isFullScreen;
    }

    /**
     * Only the flag changes. The full-screen icon is left as it is, and the settings button
     * follows on the next clock tick.
     */
    public void setFullScreen(boolean fullScreen) {
        this.isFullScreen = fullScreen;
    }

    public VideoControllerListener getVideoControllerListener() {
        return videoControllerListener;
    }

    public void setVideoControllerListener(VideoControllerListener videoControllerListener) {
        this.videoControllerListener = videoControllerListener;
    }

    public int getVideoStatus() {
        return VideoStatus;
    }

    /**
     * Matches the single-tap toggle. Any value other than VISIBLE, INVISIBLE included, hides the
     * overlay with GONE.
     */
    public void setDynamicVisibility(int visibility) {
        if (visibility == VISIBLE) {
            view_video_surface_controller_normal_top.setEnabled(true);
            view_video_surface_controller_normal_bottom.setEnabled(true);
            view_video_surface_controller_normal_top.startAnimation(TopShowAni);
            view_video_surface_controller_normal_bottom.startAnimation(BottomShowAni);
            startAnimation(ShowAnimation);
            setVisibility(VISIBLE);
        } else {
            view_video_surface_controller_normal_top.setEnabled(false);
            view_video_surface_controller_normal_bottom.setEnabled(false);
            view_video_surface_controller_normal_top.startAnimation(TopHideAni);
            view_video_surface_controller_normal_bottom.startAnimation(BottomHideAni);
            startAnimation(HiddenAnimation);
            setVisibility(GONE);
        }
    }

    public Runnable danmakuShowRunnable = new Runnable() {
        @Override
        public void run() {
            view_video_surface_controller_image_barrage.setImageResource(R.drawable.ic_btn_play);
        }
    };

    public Runnable danmakuHideRunnable = new Runnable() {
        @Override
        public void run() {
            view_video_surface_controller_image_barrage.setImageResource(R.drawable.barrage_finish_btn);
        }
    };

    public void setEditText(String text) {
        view_video_surface_controller_normal_edit_text_barrage.setText(text);
    }

    /**
     * Enabling here overrides the block that initView applies when sending is disabled.
     */
    public void setEditTextEnable(boolean bool) {
        view_video_surface_controller_normal_edit_text_barrage.setEnabled(bool);
    }

    public void setEditTextHint(String text) {
        view_video_surface_controller_normal_edit_text_barrage.setHint(text);
    }

    /**
     * Hides the soft keyboard for the window that holds the given field.
     */
    private void CloseKeyBoard(EditText myEditText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
    }

    /**
     * A public entry for the host to close the keyboard on the danmaku field.
     */
    public void CloseKeyBoard(){
        CloseKeyBoard(view_video_surface_controller_normal_edit_text_barrage, mContext);
    }

    public interface VideoControllerListener {
        void onDanmakuEditClick();

        void onScreenLock(boolean isLock);

        void onNextEpisodeClick();

        void onStartClick();

        void onPauseClick();

        void onBarrageSend(String barrage);

        void onLongClick();

        /**
         * Receives the clamped seek target once, when a horizontal drag is released.
         */
        void onGestureSeekTo(long changeNum);

        void onCancelLongClick();

        /**
         * Type is TYPE_ADD or TYPE_REMOVE, sent once per vertical step on the left half.
         */
        void onLightChange(int Type);

        void onVideoChange(int Type);

        void onCancelChangeLight();

        void onBackClick();

        /**
         * Receives GONE or VISIBLE before the danmaku row animates.
         */
        void onBarrageVisibility(int Visible);

        /**
         * Called with true after each sent danmaku.
         */
        void onDanmakuFocusChange(boolean isNeedFocus);

        void onDoubleTap();

        void onFullScreenClick();

        /**
         * Receives both seek-bar changes and live previews from horizontal drags.
         */
        void onSeekBarChange(int progress);

        void onSeekBarTrackingStart(int progress);

        void onSeekBarTrackingStop(int progress);

        void onSettingsClick();
    }

    /**
     * True from a reported long press until the next ACTION_UP on the gesture board.
     */
    public boolean isLongClick() {
        return isLongClick;
    }

}
