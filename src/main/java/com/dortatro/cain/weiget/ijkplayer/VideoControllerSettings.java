/*
 * A slide-in settings panel for a video player. It inflates its own layout and fills five
 * horizontal lists from fixed arrays: playback speed, long-press speed, danmaku speed,
 * end-of-playback action and aspect ratio. Each list has an onSettingsAdapter whose single select
 * index drives the highlight. A tap goes from the adapter to the handlers wired in onClick(),
 * which look up the value by position and pass it to the outer onSettingListener. The host should
 * call setListener, then initSelect with the current indices, then onOpenSettings to show the
 * panel.
 */
package com.dortatro.cain.weiget.ijkplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatro.cain.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Because it extends LinearLayout, the inflated layout's children are attached straight to this
 * view rather than to an extra wrapper.
 */
public class VideoControllerSettings extends LinearLayout {

    /**
     * Each constructor assigns this before initView runs, because initView uses it for inflation,
     * animations and layout managers.
     */
    public Context mContext;

    /**
     * Both animations are loaded once in initView and reused on every open and exit; calling
     * startAnimation again on the same object restarts it.
     */
    public Animation ShowAnimation;
    public Animation HiddenAnimation;

    public LinearLayout view_video_controller_settings_linear_layout_exit;
    public ScrollView view_video_controller_settings_linear_layout_root;

    /**
     * Stays null until setListener is called; every handler checks for null and drops the event
     * silently when it is.
     */
    public onSettingListener listener;

    public TextView view_video_controller_settings_text_view_current_speed;
    public TextView view_video_controller_settings_text_view_long_click_speed;
    public TextView view_video_controller_settings_text_view_danmaku_speed;
    public TextView view_video_controller_settings_text_view_danmaku_alpha;

    public RecyclerView view_video_controller_settings_recycler_view_current_speed;
    public RecyclerView view_video_controller_settings_recycler_view_danmaku_speed;
    public RecyclerView view_video_controller_settings_recycler_view_long_click_speed;
    public RecyclerView view_video_controller_settings_recycler_view_proportion;
    public RecyclerView view_video_controller_settings_recycler_view_end_player;

    /**
     * Created in initView; in each adapter, list position i is the same as index i of the matching
     * array below.
     */
    public onSettingsAdapter normalViewAdapter;
    public onSettingsAdapter longClickViewAdapter;
    public onSettingsAdapter danmakuSpeedViewAdapter;
    public onSettingsAdapter endPlayerViewAdapter;
    public onSettingsAdapter playerProportionAdapter;

    public SeekBar view_video_controller_settings_seek_bar_danmaku_alpha;

    /**
     * Positions into this array are what callbacks and initSelect use; for example, position 2 is
     * 1.0f, shown as "1.0x", because float concatenation always prints at least one decimal.
     */
    public final float[] NormalSpeed = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.25f, 2.5f, 2.75f, 3.0f, 3.25f, 3.5f, 3.75f, 4.0f};
    public final float[] LongClickSpeed = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.25f, 2.5f, 2.75f, 3.0f, 3.25f, 3.5f, 3.75f, 4.0f};
    /**
     * Only five entries, so valid danmaku positions are 0 to 4.
     */
    public final float[] DanmakuSpeed = {0.25f, 0.5f, 1.0f, 1.5f, 2.0f};
    /**
     * The label order matches the switch in onClick, which reports status position + 1: position 0
     * sends END_PLAYER_STATUS_NEXT_EPISODE (1) and position 2 sends END_PLAYER_STATUS_RE_PLAYER
     * (3).
     */
    public final String[] EndPlayer = {"下一集", "暂停", "重播"};
    /**
     * The label order matches the PLAYER_PROPORTION_* values, because the tapped position is sent
     * unchanged; tapping "4:3" at index 4 sends 4, which is PLAYER_PROPORTION_4_TO_3.
     */
    public final String[] PlayerProportion = {"填充", "16:10", "16:9", "5:4", "4:3", "1:1"};

    /**
     * Unlike list positions, these status codes start at 1.
     */
    public static final int END_PLAYER_STATUS_NEXT_EPISODE = 1;
    public static final int END_PLAYER_STATUS_PAUSE = 2;
    public static final int END_PLAYER_STATUS_RE_PLAYER = 3;

    /**
     * These equal the positions in PlayerProportion, so a position can be compared with them
     * directly.
     */
    public static final int PLAYER_PROPORTION_FULL = 0;
    public static final int PLAYER_PROPORTION_16_TO_10 = 1;
    public static final int PLAYER_PROPORTION_16_TO_9 = 2;
    public static final int PLAYER_PROPORTION_5_TO_4 = 3;
    public static final int PLAYER_PROPORTION_4_TO_3 = 4;
    public static final int PLAYER_PROPORTION_1_TO_1 = 5;

    public boolean isShowSettings = false;



    /**
     * All four constructors do the same thing: store the context, then build the whole panel
     * through initView.
     */
    public VideoControllerSettings(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public VideoControllerSettings(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public VideoControllerSettings(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public VideoControllerSettings(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initView();
    }

    private void initView() {
        // attachToRoot is true, so the children are added to this view; this must come before the
        // findViewById calls below, or they would return null.
        LayoutInflater.from(mContext).inflate(R.layout.view_video_controller_settings, VideoControllerSettings.this, true);

        ShowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_show_in_right);
        HiddenAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_hidden_out_right);

        /***
         *
         * 屏幕比例
         *
         * 播放器比例管理器
         *
         * RecyclerView    view_video_controller_settings_recycler_view_proportion
         *
         * ***/
        view_video_controller_settings_recycler_view_proportion = findViewById(R.id.view_video_controller_settings_recycler_view_proportion);

        /***
         *
         * 退出设置
         *
         * LinearLayout    view_video_controller_settings_linear_layout_exit
         *
         * ***/
        view_video_controller_settings_linear_layout_exit = findViewById(R.id.view_video_controller_settings_linear_layout_exit);

        /***
         *
         * 设置界面根布局
         *
         * ScrollView    view_video_controller_settings_linear_layout_root
         *
         * ***/
        view_video_controller_settings_linear_layout_root = findViewById(R.id.view_video_controller_settings_linear_layout_root);

        /***
         *
         * 速度信息的显示
         *
         * TextView             view_video_controller_settings_text_view_current_speed  实时倍速
         * TextView             view_video_controller_settings_text_view_long_click_speed  长按倍速
         * TextView             view_video_controller_settings_text_view_danmaku_speed  弹幕滚动速度
         * TextView             view_video_controller_settings_text_view_danmaku_alpha  弹幕透明度
         *
         *
         *
         * RecyclerView         view_video_controller_settings_recycler_view_current_speed
         * RecyclerView         view_video_controller_settings_recycler_view_danmaku_speed
         * RecyclerView         view_video_controller_settings_recycler_view_long_click_speed
         * SeekBar              view_video_controller_settings_seek_bar_danmaku_alpha  弹幕透明度的值
         *
         *
         * ***/

        view_video_controller_settings_text_view_current_speed = findViewById(R.id.view_video_controller_settings_text_view_current_speed);
        view_video_controller_settings_text_view_long_click_speed = findViewById(R.id.view_video_controller_settings_text_view_long_click_speed);
        view_video_controller_settings_text_view_danmaku_speed = findViewById(R.id.view_video_controller_settings_text_view_danmaku_speed);
        view_video_controller_settings_text_view_danmaku_alpha = findViewById(R.id.view_video_controller_settings_text_view_danmaku_alpha);

        view_video_controller_settings_recycler_view_current_speed = findViewById(R.id.view_video_controller_settings_recycler_view_current_speed);
        view_video_controller_settings_recycler_view_long_click_speed = findViewById(R.id.view_video_controller_settings_recycler_view_long_click_speed);
        view_video_controller_settings_recycler_view_danmaku_speed = findViewById(R.id.view_video_controller_settings_recycler_view_danmaku_speed);
        view_video_controller_settings_seek_bar_danmaku_alpha = findViewById(R.id.view_video_controller_settings_seek_bar_danmaku_alpha);
        view_video_controller_settings_recycler_view_end_player = findViewById(R.id.view_video_controller_settings_recycler_view_end_player);

        // Each RecyclerView gets its own manager because a LayoutManager can be attached to only
        // one RecyclerView at a time.
        LinearLayoutManager normalSpeedManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager longClickManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager danmakuSpeedManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager endPlayerManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager playerProportionManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);

        view_video_controller_settings_recycler_view_current_speed.setLayoutManager(normalSpeedManager);
        view_video_controller_settings_recycler_view_long_click_speed.setLayoutManager(longClickManager);
        view_video_controller_settings_recycler_view_danmaku_speed.setLayoutManager(danmakuSpeedManager);
        view_video_controller_settings_recycler_view_end_player.setLayoutManager(endPlayerManager);
        view_video_controller_settings_recycler_view_proportion.setLayoutManager(playerProportionManager);

        List<String> normalSpeedItem = new ArrayList<>();
        List<String> longClickSpeedItem = new ArrayList<>();
        List<String> danmakuSpeedItem = new ArrayList<>();
        List<String> endPlayerItem = new ArrayList<>();
        List<String> proportionItem = new ArrayList<>();

        // Labels are built from float string conversion, so 0.5f becomes "0.5x", 1.25f becomes
        // "1.25x" and 2.0f becomes "2.0x".
        for (int i = 0; i < NormalSpeed.length; i++) {
            normalSpeedItem.add(NormalSpeed[i] + "x");
        }
        for (int i = 0; i < LongClickSpeed.length; i++) {
            longClickSpeedItem.add(LongClickSpeed[i] + "x");
        }
        for (int i = 0; i < DanmakuSpeed.length; i++) {
            danmakuSpeedItem.add(DanmakuSpeed[i] + "x");
        }
        for (int i = 0; i < EndPlayer.length; i++) {
            endPlayerItem.add(EndPlayer[i]);
        }
        for (int i = 0; i < PlayerProportion.length; i++) {
            proportionItem.add(PlayerProportion[i]);
        }

        // Every adapter starts with select 0, so until initSelect is called the first entry of
        // each list is highlighted.
        normalViewAdapter = new onSettingsAdapter(normalSpeedItem, mContext);
        longClickViewAdapter = new onSettingsAdapter(longClickSpeedItem, mContext);
        danmakuSpeedViewAdapter = new onSettingsAdapter(danmakuSpeedItem, mContext);
        endPlayerViewAdapter = new onSettingsAdapter(endPlayerItem, mContext);
        playerProportionAdapter = new onSettingsAdapter(proportionItem, mContext);

        view_video_controller_settings_recycler_view_current_speed.setAdapter(normalViewAdapter);
        view_video_controller_settings_recycler_view_long_click_speed.setAdapter(longClickViewAdapter);
        view_video_controller_settings_recycler_view_danmaku_speed.setAdapter(danmakuSpeedViewAdapter);
        view_video_controller_settings_recycler_view_end_player.setAdapter(endPlayerViewAdapter);
        view_video_controller_settings_recycler_view_proportion.setAdapter(playerProportionAdapter);

        // This has to run after the adapters are created, because it registers click listeners on
        // them.
        onClick();

    }

    public onSettingListener getListener() {
        return listener;
    }

    /***
     *
     * 从播放器传递进来什么就高亮显示什么
     *
     * @param playerProportionSelect
     * @param normalSpeedSelect
     * @param longClickSpeedSelect
     * @param danmakuSpeedSelect
     * @param danmakuAlpha
     * @param endPlayerSelect
     *
     * ***/
    public void initSelect(int playerProportionSelect, int normalSpeedSelect, int longClickSpeedSelect, int danmakuSpeedSelect, int danmakuAlpha, int endPlayerSelect) {

        // The adapter highlights are set first. An out-of-range normal, long-click or danmaku
        // speed index then throws ArrayIndexOutOfBoundsException in the setText lines below.
        // Out-of-range proportion and end-player indices just leave nothing highlighted.
        playerProportionAdapter.setSelect(playerProportionSelect);
        normalViewAdapter.setSelect(normalSpeedSelect);
        longClickViewAdapter.setSelect(longClickSpeedSelect);
        danmakuSpeedViewAdapter.setSelect(danmakuSpeedSelect);

        endPlayerViewAdapter.setSelect(endPlayerSelect);

        // When the value changes, setProgress fires onProgressChanged with fromUser false. That
        // handler ignores fromUser, so if a listener is set, the host gets onDanmakuAlphaChange
        // for this programmatic value too.
        view_video_controller_settings_seek_bar_danmaku_alpha.setProgress(danmakuAlpha);

        /***
         *
         * 设置文本显示
         *
         * ***/
        view_video_controller_settings_text_view_current_speed.setText(NormalSpeed[normalSpeedSelect] + "x");
        view_video_controller_settings_text_view_long_click_speed.setText(LongClickSpeed[longClickSpeedSelect] + "x");
        view_video_controller_settings_text_view_danmaku_speed.setText(DanmakuSpeed[danmakuSpeedSelect] + "x");
        // The raw progress is shown with a percent sign; for example, 60 displays as "60%".
        view_video_controller_settings_text_view_danmaku_alpha.setText(danmakuAlpha + "%");

    }

    /**
     * Called once from initView. It replaces whatever listeners the seek bar, the adapters and the
     * exit button had before.
     */
    public void onClick() {

        view_video_controller_settings_seek_bar_danmaku_alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                // Returning here also skips the label update below, so with no listener set the
                // bar moves but the alpha text stays the same.
                if (listener == null) {
                    return;
                }
                listener.onDanmakuAlphaChange(progress);
                view_video_controller_settings_text_view_danmaku_alpha.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        playerProportionAdapter.setListener(new onSettingsAdapter.onSettingListener() {
            @Override
            public void onClick(int position) {

                // The highlight changes before the null check, so the selection looks updated even
                // when no listener receives it.
                playerProportionAdapter.setSelect(position);

                if (listener == null) {
                    return;
                }

                listener.onPlayerProportionChange(position);

            }
        });

        normalViewAdapter.setListener(new onSettingsAdapter.onSettingListener() {
            @Override
            public void onClick(int position) {

                // As with the other speed lists, the highlight updates regardless, but the speed
                // label below changes only when a listener exists.
                normalViewAdapter.setSelect(position);

                if (listener == null) {
                    return;
                }

                // Both the speed value and its position are sent, so the host can store the index
                // and pass it back to initSelect later.
                listener.onNormalSpeedChange(NormalSpeed[position], position);
                view_video_controller_settings_text_view_current_speed.setText(NormalSpeed[position] + "x");

            }
        });

        longClickViewAdapter.setListener(new onSettingsAdapter.onSettingListener() {
            @Override
            public void onClick(int position) {

                longClickViewAdapter.setSelect(position);

                if (listener == null) {
                    return;
                }

                listener.onLongClickSpeedChange(LongClickSpeed[position], position);
                view_video_controller_settings_text_view_long_click_speed.setText(LongClickSpeed[position] + "x");

            }
        });

        danmakuSpeedViewAdapter.setListener(new onSettingsAdapter.onSettingListener() {
            @Override
            public void onClick(int position) {

                danmakuSpeedViewAdapter.setSelect(position);

                if (listener == null) {
                    return;
                }

                listener.onDanmakuSpeedChange(DanmakuSpeed[position], position);
                view_video_controller_settings_text_view_danmaku_speed.setText(DanmakuSpeed[position] + "x");

            }
        });

        endPlayerViewAdapter.setListener(new onSettingsAdapter.onSettingListener() {
            @Override
            public void onClick(int position) {

                endPlayerViewAdapter.setSelect(position);

                if (listener == null) {
                    return;
                }

                // Turns the list position into a status code; see the EndPlayer array for the
                // mapping.
                switch (position) {
                    case 0 :
                        listener.onEndPlayerChange(END_PLAYER_STATUS_NEXT_EPISODE, position);
                        break;
                    case 1 :
                        listener.onEndPlayerChange(END_PLAYER_STATUS_PAUSE, position);
                        break;
                    case 2 :
                        listener.onEndPlayerChange(END_PLAYER_STATUS_RE_PLAYER, position);
                        break;
                    // With only three labels, positions outside 0 to 2 cannot come from a tap, so
                    // nothing is reported for them.
                    default :
                        break;
                }

            }
        });

        /***
         *
         * 屏蔽事件
         *
         * ***/
        view_video_controller_settings_linear_layout_root.setOnClickListener(null);

        view_video_controller_settings_linear_layout_exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The root is hidden and the hide animation started on the same tap. The outer
                // listener hears about it only after the delayed task runs.
                view_video_controller_settings_linear_layout_root.setVisibility(View.GONE);
                view_video_controller_settings_linear_layout_root.startAnimation(HiddenAnimation);
                // The Handler is bound to the looper of the thread handling the click. The
                // listener is read again when the task runs, 300 ms later, so it sees whatever
                // listener is current then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onExitClick();
                        }
                    }
                }, 300);

            }
        });

    }

    /**
     * Only shows the panel and plays the slide-in; selections and labels keep their last state
     * until initSelect is called again.
     */
    public void onOpenSettings() {

        view_video_controller_settings_linear_layout_root.setVisibility(VISIBLE);

        view_video_controller_settings_linear_layout_root.startAnimation(ShowAnimation);

    }

    public void setListener(onSettingListener listener) {
        this.listener = listener;
    }

    /**
     * The speed callbacks carry both the value and its list position, the proportion callback
     * carries only the position, and the end-player callback carries a status code plus the
     * position.
     */
    public interface onSettingListener {
        void onDanmakuSpeedChange(float DanmakuSpeed, int position);
        void onLongClickSpeedChange(float LongClickSpeed, int position);
        void onNormalSpeedChange(float NormalSpeed, int position);
        void onDanmakuAlphaChange(int Alpha);
        void onPlayerProportionChange(int proportion_status);
        /***
         *
         * 更改播放器结束状态
         *
         * @param status {END_PLAYER_STATUS_NEXT_EPISODE, END_PLAYER_STATUS_PAUSE, END_PLAYER_STATUS_RE_PLAYER}
         * @param position
         *
         * ***/
        void onEndPlayerChange(int status, int position);
        void onExitClick();
    }


    /**
     * A single-choice list of text labels. Exactly one position, select, is drawn highlighted, and
     * taps are reported by position without changing select themselves.
     */
    public static class onSettingsAdapter extends RecyclerView.Adapter<onSettingsAdapter.ViewHolder> {

        public List<String> item;
        public Context context;

        public onSettingListener listener;

        /**
         * Not range-checked; a value outside 0 to getItemCount() - 1 leaves every row
         * unhighlighted.
         */
        public int select = 0;

        public onSettingsAdapter(List<String> item, Context context) {
            this.item = item;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        public onSettingListener getListener() {
            return listener;
        }

        public int getSelect() {
            return select;
        }

        public void setListener(onSettingListener listener) {
            this.listener = listener;
        }

        /**
         * notifyDataSetChanged rebinds every row, which clears the old highlight and draws the new
         * one; that is enough for lists this short.
         */
        public void setSelect(int select) {
            this.select = select;
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            // Holders marked non-recyclable are not returned to the recycled pool, so each holder
            // serves only the row it was bound for.
            viewHolder.setIsRecyclable(false);
            viewHolder.adapter_activity_resource_anime_controller_settings.setText(item.get(position));

            /***
             *
             * 设置状态显示
             *
             * ***/
            if (select == position) {

                viewHolder.adapter_activity_resource_anime_controller_settings.setBackgroundResource(R.drawable.view_video_controller_settings_check_box_start);
                viewHolder.adapter_activity_resource_anime_controller_settings.setTextColor(Color.parseColor("#90000000"));

            } else {

                viewHolder.adapter_activity_resource_anime_controller_settings.setBackgroundResource(R.drawable.view_video_controller_settings_check_box_end);
                viewHolder.adapter_activity_resource_anime_controller_settings.setTextColor(Color.WHITE);

            }

            // Each bind attaches a fresh click listener that captures this row's position;
            // notifyDataSetChanged refreshes it on every rebind.
            viewHolder.adapter_activity_resource_anime_controller_settings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onClick(position);
                    }

                }
            });

        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            // With a null parent, the layout params from the item XML root are ignored, and the
            // RecyclerView falls back to its LayoutManager's defaults, which are wrap_content for
            // LinearLayoutManager.
            View view = LayoutInflater.from(context).inflate(R.layout.view_video_controller_settings_adapter, null);

            return new ViewHolder(view);

        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView adapter_activity_resource_anime_controller_settings;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                adapter_activity_resource_anime_controller_settings = itemView.findViewById(R.id.adapter_activity_resource_anime_controller_settings);

            }
        }

        /**
         * Reports only the tapped position; the enclosing class maps it to a value and decides
         * whether to move the highlight.
         */
        public interface onSettingListener {
            void onClick(int position);
        }

    }

}
