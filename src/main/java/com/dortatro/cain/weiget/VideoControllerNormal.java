/*
 * A custom LinearLayout that inflates a video control overlay and turns taps, long presses, swipes
 * and button presses into calls on one VideoControllerListener, while keeping its own play, lock,
 * full-screen and barrage flags. initView inflates the layout, binds the child views, disables
 * barrage input when CainApplication forbids it, wires the handlers through onListener and starts
 * a clock that refreshes once a minute until the view is detached. Touches on the gesture board
 * reach the touch listener first. Because it returns false, the same events also reach the
 * long-click and click listeners, which share isGesture, isLongClick and isScreenLock with it.
 * Hosts push playback text and seek bar values in through the setters, and should register the
 * listener before the user can touch the controls, since several handlers call it without a null
 * check.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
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

//视频控制器
public class VideoControllerNormal extends LinearLayout {
    /**
     * Values of VideoStatus. START means playing, so the status button then shows the pause icon
     * and a press pauses.
     */
    public static final int START = 0;                          //开始
    public static final int PAUSE = 1;                          //停止

    /**
     * Delay before a tap is resolved: the clicks counted on the gesture board within this window
     * decide between a single tap and a double tap.
     */
    public static final long CLICK_INTERVAL_TIME = 250L;        //单击与双击之间的间隔时间

    /**
     * Values of ScrollType. TYPE_ADD is set by a left swipe, which lowers the target into
     * removeProgress, and TYPE_REMOVE by a right swipe, which raises it into addProgress.
     * ACTION_UP picks the field to seek to by this value.
     */
    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;

    public LinearLayout view_video_surface_controller_normal_top;
    public LinearLayout view_video_surface_controller_normal_bottom;

    public TextView view_video_surface_controller_normal_text_progress_now;
    public TextView view_video_surface_controller_normal_text_progress_max;
    public TextView view_video_surface_controller_normal_text_episode_name;
    public TextView view_video_surface_controller_normal_text_time;

    public ImageView view_video_surface_controller_normal_image_back;
    public ImageView view_video_surface_controller_normal_image_full_screen;
    public SeekBar view_video_surface_controller_normal_seek_bar;
    public ImageView view_video_surface_controller_normal_image_next_episode;
    public ImageView view_video_surface_controller_normal_image_status;
    public RelativeLayout view_video_surface_controller_normal_gesture_board;

    public EditText view_video_surface_controller_normal_edit_text_barrage;

    public ImageView view_video_surface_controller_image_lock;
    public ImageView view_video_surface_controller_image_barrage;
    public LinearLayout view_video_surface_controller_linear_layout_barrage;           //输入框

    public ImageView view_video_surface_controller_image_danmaku_send;
    public LinearLayout view_video_surface_controller_linear_layout_danmaku_edit;

    public CainApplication cainApplication;

    /**
     * Set through setVideoControllerListener. The barrage toggle, next episode, gesture board
     * touches, seek bar and send button call it without checking for null, while long press,
     * double tap, full screen, back and the status button skip the call when it is null.
     */
    public VideoControllerListener videoControllerListener;                                 //接口回调
    //布局动画
    public Animation ShowAnimation;
    /**
     * Both animations are reused on every show and hide of the whole controller.
     */
    public Animation HiddenAnimation;

    public Context mContext;

    /**
     * Per-gesture state, reset on ACTION_DOWN and filled on ACTION_MOVE. removeProgress and
     * addProgress hold the seek target that ACTION_UP passes on.
     */
    public int ScrollType;                 //滑动方式
    public int removeProgress;             //手势减少进度
    public int addProgress;                //手势增大进度

    /**
     * isLongClick blocks all move handling until ACTION_UP clears it. isGesture, once set, stays
     * true until ACTION_UP and keeps the long-click listener from starting a long press. The two
     * scroll flags lock a gesture to the first axis it took.
     */
    public boolean isLongClick = false;    //是否为长按
    public boolean isGesture;              //是否手势(横向或竖向滑动)
    public boolean isHorizontalScroll = false;     //是否横向滑动
    public boolean isVerticalScroll = false;       //是否纵向滑动

    public boolean isBarrageVisibility = true;     //弹幕是否显示
    public int VideoStatus = START;                //视频状态
    public boolean isScreenLock = false;           //是否屏幕锁定
    public boolean isFullScreen = false;           //是否全屏

    /**
     * Used for tap counting, and its queue is emptied each time a tap is resolved. Its
     * obtainMessage also supplies the clock messages.
     */
    public Handler handler = new Handler();
    /**
     * Taps seen since the first pending tap runnable was posted; reset to 0 when that runnable
     * runs.
     */
    public int clickNum = 0;
    //手势左、右滑动的两点
    public float x1;
    /**
     * x1 and y1 are the ACTION_DOWN point, though y1 moves to the latest y each time a brightness
     * or volume step fires. x2 and y2 are the latest move point.
     */
    public float x2;
    public float y1;
    public float y2;

    //修改时间格式
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Each message sets the clock text to the current local time as HH:mm in 24-hour form and
     * schedules timeRunnable again 60 seconds later. The loop starts at an arbitrary second, so
     * the shown minute can lag by up to a minute: started at 21:07:50 it shows 21:07, then
     * switches to 21:08 only at 21:08:50.
     */
    public Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            view_video_surface_controller_normal_text_time.setText(simpleDateFormat.format(Calendar.getInstance().getTime()));
            timeHandler.postDelayed(timeRunnable, 60000);
        }
    };
    /**
     * Sends a message rather than touching the views itself. Sending through timeHandler makes
     * timeHandler the message target, so its handleMessage runs even though the message was
     * obtained from handler.
     */
    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            timeHandler.sendMessage(handler.obtainMessage());
        }
    };

    //移除时停止循环获取时间
    @Override
    protected void onDetachedFromWindow() {
        // Clears both the pending message and the delayed timeRunnable, so the one-minute loop
        // stops once the view leaves the window.
        super.onDetachedFromWindow();
        timeHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Each constructor stores the context before initView, which inflates with it.
     */
    public VideoControllerNormal(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initView();
    }

    public VideoControllerNormal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        initView();
    }

    //加载View
    private void initView() {
        // Inflates into this view with attachToRoot true, so the layout's views become children
        // here and the findViewById calls below can bind them. The barrage input row then starts
        // GONE and the full-screen danmaku edit bar INVISIBLE, and the clock is first filled when
        // the posted timeRunnable runs.
        LayoutInflater.from(mContext).inflate(R.layout.video_surface_controller_normal, this, true);

        //Application
        cainApplication = CainApplication.getInstance();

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

        //时间
        view_video_surface_controller_normal_text_time = findViewById(R.id.view_video_surface_controller_normal_text_time);

        //全屏弹幕编辑栏
        view_video_surface_controller_linear_layout_danmaku_edit = findViewById(R.id.view_video_surface_controller_linear_layout_danmaku_edit);

        //判断是否允许弹幕发送并修改文字
        if (!cainApplication.canSendBarrage) {
            // Input is disabled only when both conditions hold: sending is not allowed and the
            // limit is enabled. In any other case the field stays usable.
            if (cainApplication.danmakuLimitEnabled) {
                view_video_surface_controller_normal_edit_text_barrage.setHint("已被禁止发送弹幕");
                view_video_surface_controller_normal_edit_text_barrage.setEnabled(false);
            }
        }

        //加载动画
        ShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_in);
        HiddenAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_bottom_out);

        //隐藏弹幕编辑框
        view_video_surface_controller_linear_layout_barrage.setVisibility(GONE);
        //隐藏全屏弹幕编辑栏
        view_video_surface_controller_linear_layout_danmaku_edit.setVisibility(INVISIBLE);

        //接口监听
        onListener();

        //开始循环获取时间
        timeHandler.post(timeRunnable);

    }

    //设置弹幕发送框
    public void setBarrageInputVisibility(int visibility) {
        // Takes a View visibility constant such as VISIBLE or GONE for the barrage input row.
        view_video_surface_controller_linear_layout_barrage.setVisibility(visibility);
    }

    //监听手势方向
    private void onListener() {
        //屏幕锁定
        view_video_surface_controller_image_lock.setOnClickListener(v -> {
            // Unlocking only swaps the icon and leaves the controller as it is. Locking also hides
            // the whole controller, disables the top and bottom bars and plays the hide animation.
            // While locked, the gesture board ignores touches and long presses, and a tap only
            // toggles visibility.
            if (isScreenLock) {
                isScreenLock = false;
                view_video_surface_controller_image_lock.setImageResource(R.mipmap.video_unlock);
            } else {
                isScreenLock = true;
                view_video_surface_controller_image_lock.setImageResource(R.mipmap.video_lock);
                VideoControllerNormal.this.setVisibility(GONE);
                view_video_surface_controller_normal_top.setEnabled(false);
                view_video_surface_controller_normal_bottom.setEnabled(false);
                VideoControllerNormal.this.startAnimation(HiddenAnimation);
            }
        });

        //弹幕开启或关闭
        view_video_surface_controller_image_barrage.setOnClickListener(v -> {
            // Flips isBarrageVisibility, tells the listener View.GONE or View.VISIBLE and swaps
            // the icon to match.
            if (isBarrageVisibility) {
                videoControllerListener.onBarrageVisibility(View.GONE);
                isBarrageVisibility = false;
                view_video_surface_controller_image_barrage.setImageResource(R.mipmap.barrage_close);
            } else {
                videoControllerListener.onBarrageVisibility(View.VISIBLE);
                isBarrageVisibility = true;
                view_video_surface_controller_image_barrage.setImageResource(R.mipmap.barrage_open);
            }
        });

        //下一集
        view_video_surface_controller_normal_image_next_episode.setOnClickListener(v -> {
            // Forwards the press with no visibility or lock check.
            videoControllerListener.onNextEpisodeClick();
        });


        //手势触摸
        view_video_surface_controller_normal_gesture_board.setOnTouchListener((v, event) -> {
            // Nothing is tracked while locked. Returning false below lets the view's own click and
            // long-click detection still see these events.
            if (!isScreenLock) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();

                        //初始化记录
                        ScrollType = 0;
                        // Clears the last gesture's targets and axis so a new touch never seeks to
                        // an old value.
                        removeProgress = 0;
                        addProgress = 0;
                        isHorizontalScroll = false;
                        isVerticalScroll = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While a long press is active, movement is ignored, so the long-press
                        // action is not mixed with a seek or a volume change.
                        if (!isLongClick) {
                            x2 = event.getX();
                            y2 = event.getY();

                            //手势
                            if (x2 > x1 + 50 || x2 < x1 - 50 || y2 > y1 + 50 || y2 < y1 - 50) {
                                // Moving more than 50 px from the start on either axis marks a
                                // gesture. The flag stays set until ACTION_UP, even if the finger
                                // returns.
                                isGesture = true;
                            }


                            if (isGesture) {
                                //横向
                                if (!isVerticalScroll) {
                                    //左滑
                                    if (x1 - x2 > 50) {
                                        //记录为向左滑动
                                        isHorizontalScroll = true;
                                        // A left swipe of d px aims at the current progress minus
                                        // d*50, measured from the ACTION_DOWN point because x1 is
                                        // not updated. The distance is cut to whole pixels before
                                        // multiplying, so progress 20000 with the finger 120.7 px
                                        // left gives 20000 - 6000 = 14000.
                                        // onSeekBarTrackingStart(0) is sent again on every move
                                        // event while the swipe lasts.
                                        videoControllerListener.onSeekBarTrackingStart(0);
                                        ScrollType = TYPE_ADD;
                                        removeProgress = view_video_surface_controller_normal_seek_bar.getProgress() - (int) Math.abs((x1 - x2)) * 50;
                                        // Clamped to 0, both the preview sent to onSeekBarChange
                                        // and removeProgress, which ACTION_UP seeks to.
                                        if (removeProgress < 0) {
                                            removeProgress = 0;
                                            videoControllerListener.onSeekBarChange(0);
                                        } else {
                                            videoControllerListener.onSeekBarChange(removeProgress);
                                        }

                                    } else if (x2 - x1 > 50) {
                                        //右滑
                                        isHorizontalScroll = true;
                                        // Mirror of the left swipe: for a right swipe of d px from
                                        // the start point, the target is the current progress plus
                                        // d*50.
                                        videoControllerListener.onSeekBarTrackingStart(0);
                                        ScrollType = TYPE_REMOVE;
                                        addProgress = view_video_surface_controller_normal_seek_bar.getProgress() + (int) Math.abs((x2 - x1)) * 50;

                                        // Clamped to the seek bar max, both the preview and
                                        // addProgress. Example: progress 9000, max 10000, 40 px
                                        // right gives 11000, previewed and sought as 10000.
                                        if (addProgress > view_video_surface_controller_normal_seek_bar.getMax()) {
                                            addProgress = view_video_surface_controller_normal_seek_bar.getMax();
                                            videoControllerListener.onSeekBarChange(view_video_surface_controller_normal_seek_bar.getMax());
                                        } else {
                                            videoControllerListener.onSeekBarChange(addProgress);
                                        }
                                    }
                                }
                                //竖向
                                if (!isHorizontalScroll) {
                                    // Reached only when this gesture has not been taken as
                                    // horizontal. The horizontal block runs first, so a move of
                                    // over 50 px on both axes in the same event is treated as
                                    // horizontal.
                                    if (y1 - y2 > 50) {
                                        //上滑
                                        isVerticalScroll = true;
                                        // The start x of the touch, compared with half of
                                        // cainApplication.screenWidth, picks brightness on the left and
                                        // volume on the right.
                                        if (x1 < cainApplication.screenWidth / 2) {
                                            //左侧为亮度
                                            if (y1 - y2 > 20) {
                                                // The inner 20 px test always holds, because the
                                                // outer test already needs over 50 px. A brightness
                                                // step therefore fires each time the finger is more
                                                // than 50 px above y1, and resetting y1 to y2 makes
                                                // the next step count from here. Upward steps send
                                                // onLightChange(2).
                                                y1 = y2;
                                                videoControllerListener.onLightChange(2);
                                            }
                                        } else {
                                            //右侧为声音
                                            if (y1 - y2 > 60) {
                                                y1 = y2;
                                                // Volume needs more than 60 px per step, and upward
                                                // steps send onVideoChange(1). A steady 130 px
                                                // upward drag on the right half gives two steps if
                                                // move events arrive often enough.
                                                videoControllerListener.onVideoChange(1);
                                            }
                                        }

                                    } else if (y2 - y1 > 50) {
                                        //下滑
                                        isVerticalScroll = true;
                                        if (x1 < cainApplication.screenWidth / 2) {
                                            //左侧为亮度
                                            if (y2 - y1 > 20) {
                                                y1 = y2;
                                                // Downward steps use the same thresholds with the
                                                // codes swapped: onLightChange(1) here for
                                                // brightness, and onVideoChange(2) below for volume.
                                                videoControllerListener.onLightChange(1);
                                            }
                                        } else {
                                            //右侧为声音
                                            if (y2 - y1 > 60) {
                                                y1 = y2;
                                                videoControllerListener.onVideoChange(2);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //判断是否长按
                        if (isLongClick) {
                            // Releasing after a long press ends it for the listener and re-enables
                            // move handling for the next touch.
                            videoControllerListener.onCancelLongClick();
                            isLongClick = false;
                        }

                        // Only a horizontal gesture seeks on release, to the clamped target from
                        // its last move. A vertical gesture has already applied its steps, and a
                        // plain tap seeks nowhere.
                        if (isGesture && isHorizontalScroll) {
                            if (ScrollType == TYPE_ADD) {
                                //手势跳转
                                videoControllerListener.onGestureSeekTo(removeProgress);
                            } else {
                                //手势跳转
                                videoControllerListener.onGestureSeekTo(addProgress);
                            }
                        }
                        // Cleared here so the next touch starts as a tap and the long-click
                        // listener can fire again.
                        isGesture = false;
                        break;
                }
            }
            return false;
        });

        //手势长按
        view_video_surface_controller_normal_gesture_board.setOnLongClickListener(v -> {
            // A long press counts only when the finger has not already begun a gesture. Returning
            // true consumes it, so the click listener does not also fire on release.
            if (!isScreenLock) {
                if (videoControllerListener != null) {
                    if (!isGesture) {
                        isLongClick = true;
                        videoControllerListener.onLongClick();
                    }
                }
            }
            return true;
        });


        //拖动时间轴
        view_video_surface_controller_normal_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change is forwarded, including ones made by setSeekBarNow,
                // because fromUser is not checked.
                videoControllerListener.onSeekBarChange(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Drag start and end report the seek bar's own progress, unlike the swipe path,
                // which reports 0 as its start.
                videoControllerListener.onSeekBarTrackingStart(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoControllerListener.onSeekBarTrackingStop(seekBar.getProgress());
            }
        });

        //单击显示或隐藏控制器,双击回调
        view_video_surface_controller_normal_gesture_board.setOnClickListener(v -> {
            // Unlocked taps are resolved after CLICK_INTERVAL_TIME. Each tap bumps clickNum and
            // posts a runnable, and the first runnable to run reads the count and removes the
            // rest. Taps at 0 ms and 120 ms give clickNum 2 at 250 ms, so onDoubleTap fires once
            // and the runnable due at 370 ms is dropped. A single tap toggles the controller,
            // while three quick taps leave clickNum at 3 and do nothing.
            if (!isScreenLock) {
                clickNum++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clickNum == 1) {
                            if (getVisibility() == GONE) {
                                setVisibility(VISIBLE);
                                view_video_surface_controller_normal_top.setEnabled(true);
                                view_video_surface_controller_normal_bottom.setEnabled(true);
                                VideoControllerNormal.this.startAnimation(ShowAnimation);
                            } else {
                                setVisibility(GONE);
                                view_video_surface_controller_normal_top.setEnabled(false);
                                view_video_surface_controller_normal_bottom.setEnabled(false);
                                VideoControllerNormal.this.startAnimation(HiddenAnimation);
                            }
                        } else if (clickNum == 2) {
                            if (videoControllerListener != null) {
                                videoControllerListener.onDoubleTap();
                            }
                        }
                        // Drops the runnables posted by later taps in this window, so they cannot
                        // act on the reset count.
                        handler.removeCallbacksAndMessages(null);
                        clickNum = 0;
                    }
                }, CLICK_INTERVAL_TIME);
            } else {
                // While locked there is no double-tap wait, and each tap at once shows or hides
                // the controller.
                if (getVisibility() == GONE) {
                    setVisibility(VISIBLE);
                    view_video_surface_controller_normal_top.setEnabled(true);
                    view_video_surface_controller_normal_bottom.setEnabled(true);
                    VideoControllerNormal.this.startAnimation(ShowAnimation);
                } else {
                    setVisibility(GONE);
                    view_video_surface_controller_normal_top.setEnabled(false);
                    view_video_surface_controller_normal_bottom.setEnabled(false);
                    VideoControllerNormal.this.startAnimation(HiddenAnimation);
                }
            }

        });

        //全屏
        view_video_surface_controller_normal_image_full_screen.setOnClickListener(v -> {
            // Ignored while the controller is hidden or no listener is set. The listener is told
            // first, then isFullScreen flips and the full-screen danmaku edit bar follows it. The
            // bar is made INVISIBLE rather than GONE, so its space stays reserved.
            if (getVisibility() != GONE) {
                if (videoControllerListener != null) {
                    videoControllerListener.onFullScreenClick();
                    if (isFullScreen) {
                        isFullScreen = false;
                        view_video_surface_controller_linear_layout_danmaku_edit.setVisibility(INVISIBLE);
                    } else {
                        isFullScreen = true;
                        view_video_surface_controller_linear_layout_danmaku_edit.setVisibility(VISIBLE);
                    }
                }
            }
        });
        //返回
        view_video_surface_controller_normal_image_back.setOnClickListener(v -> {
            if (getVisibility() != GONE) {
                if (videoControllerListener != null) {
                    videoControllerListener.onBackClick();
                    // Back also leaves full-screen state and hides the danmaku edit bar. Outside
                    // full screen it only calls the listener.
                    if (isFullScreen) {
                        isFullScreen = false;
                        view_video_surface_controller_linear_layout_danmaku_edit.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        //播放状态
        view_video_surface_controller_normal_image_status.setOnClickListener(v -> {
            if (getVisibility() != GONE) {
                if (videoControllerListener != null) {
                    // The icon shows the action the next press will perform: play_pause while
                    // playing (START), and play_start after pausing. A VideoStatus other than
                    // START or PAUSE matches neither case, so a press then does nothing.
                    switch (VideoStatus) {
                        case START:
                            //暂停
                            VideoStatus = PAUSE;
                            view_video_surface_controller_normal_image_status.setImageResource(R.mipmap.play_start);
                            videoControllerListener.onPauseClick();
                            break;
                        case PAUSE:
                            //开始
                            VideoStatus = START;
                            view_video_surface_controller_normal_image_status.setImageResource(R.mipmap.play_pause);
                            videoControllerListener.onStartClick();
                            break;
                    }
                }
            }
        });

        //发送弹幕
        view_video_surface_controller_image_danmaku_send.setOnClickListener(v -> {
            // Empty text is not sent and the keyboard stays open, but text of only spaces is still
            // sent. Otherwise the keyboard is closed, the text is handed over and the field is
            // cleared.
            if (view_video_surface_controller_normal_edit_text_barrage.getText().toString().isEmpty()) {
                return;
            }
            CloseKeyBoard(view_video_surface_controller_normal_edit_text_barrage, mContext);
            videoControllerListener.onBarrageSend(view_video_surface_controller_normal_edit_text_barrage.getText().toString());
            view_video_surface_controller_normal_edit_text_barrage.setText("");
        });
    }

    //设置标题
    public void setTitle(String Title) {
        view_video_surface_controller_normal_text_episode_name.setText(Title);
    }

    //获取标题
    public String getTitle() {
        return view_video_surface_controller_normal_text_episode_name.getText().toString();
    }

    //设置当前时间
    public void setNowTime(String now) {
        view_video_surface_controller_normal_text_progress_now.setText(now);
    }

    //设置当前最大时间
    public void setMaxTime(String max) {
        view_video_surface_controller_normal_text_progress_max.setText(max);
    }

    //设置当前时间进度
    public void setSeekBarNow(int now) {
        // SeekBar clamps the progress to its current max, so setSeekBarMax must come first when
        // the new progress exceeds the old max.
        view_video_surface_controller_normal_seek_bar.setProgress(now);
    }

    //设置时间最大进度
    public void setSeekBarMax(int Max) {
        view_video_surface_controller_normal_seek_bar.setMax(Max);
    }

    //设置弹幕显示或隐藏
    public void setBarrageVisibility(boolean BarrageVisibility) {
        // Only stores the flag. The barrage icon and the listener are not updated, so the next
        // toggle press acts from this value.
        this.isBarrageVisibility = BarrageVisibility;
    }

    //获取弹幕是否显示
    public boolean isBarrageVisibility() {
        return isBarrageVisibility;
    }

    //获取是否长按
    public boolean isLongClick() {
        return isLongClick;
    }

    //设置视频状态
    public void setVideoStatus(int VideoStatus) {
        // Sets the flag and icon and, when a listener is set, fires onStartClick or onPauseClick
        // just as a button press does. Calling it from inside those callbacks would therefore call
        // them again.
        this.VideoStatus = VideoStatus;
        switch (VideoStatus) {
            case START:
                view_video_surface_controller_normal_image_status.setImageResource(R.mipmap.play_pause);
                if (videoControllerListener != null) {
                    videoControllerListener.onStartClick();
                }
                break;
            case PAUSE:
                view_video_surface_controller_normal_image_status.setImageResource(R.mipmap.play_start);
                if (videoControllerListener != null) {
                    videoControllerListener.onPauseClick();
                }
                break;
        }
    }

    //获取视频状态
    public int getVideoStatus() {
        return VideoStatus;
    }

    //关闭键盘
    private void CloseKeyBoard(EditText Edit, Context context) {
        // Hides the soft keyboard opened for the given field, using that field's window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(Edit.getWindowToken(), 0);
    }

    //Interface
    public void setVideoControllerListener(VideoControllerListener videoControllerListener) {
        // Replaces any earlier listener. Set it before the user can touch the controls.
        this.videoControllerListener = videoControllerListener;
    }

    public VideoControllerListener getVideoControllerListener() {
        return videoControllerListener;
    }

    /**
     * Callbacks for the controller's actions. onBarrageVisibility gets View.GONE or View.VISIBLE.
     * onLightChange gets 2 for an upward and 1 for a downward swipe, while onVideoChange gets 1
     * for up and 2 for down. onGestureSeekTo gets the clamped swipe target in seek bar units.
     */
    public interface VideoControllerListener {
        //时间轴拖动开始
        void onSeekBarTrackingStart(int start);

        //时间轴拖动停止
        void onSeekBarTrackingStop(int stop);

        //时间轴改变
        void onSeekBarChange(int now);

        //下一集
        void onNextEpisodeClick();

        //返回键
        void onBackClick();

        //暂停
        void onPauseClick();

        //开始
        void onStartClick();

        //全屏
        void onFullScreenClick();

        //双击
        void onDoubleTap();

        //长按
        void onLongClick();

        //取消长按
        void onCancelLongClick();

        //手势跳转
        void onGestureSeekTo(long position);

        //弹幕发送
        void onBarrageSend(String text);

        //弹幕开关
        void onBarrageVisibility(int visibility);

        //改变声音
        void onVideoChange(int type);

        //改变亮度
        void onLightChange(int type);

    }
}
