/*
 * Plays one episode of a resource with ijkplayer, overlays two danmaku (scrolling comment) layers,
 * and surrounds the player with favourite, download, report, episode-list and recommendation
 * controls. onCreate runs initViews first, which reads the resource and episode from the intent,
 * creates the player and starts the one-second progress loop and the one-minute clock loop. Then
 * come the listeners, the network loads, the danmaku setup and the orientation listener. The
 * stream URL request ends in playVideo. The player's prepared callback then starts both danmaku
 * views and draws the barrages that loadBarrages collected into barrageList. Every episode change
 * starts a fresh instance of this activity and finishes the current one, passing the overlay alpha
 * and full-screen state along as intent extras. Player settings are persisted in shared
 * preferences under IJK_PLAYER_* keys and read back on each start.
 */
package com.dortatro.cain.activity.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.activity.DownloadActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.ReportActivity;
import com.dortatro.cain.weiget.SwipeRecyclerView;
import com.dortatro.cain.weiget.danmaku.VipDanmakuStyleSpanned;
import com.dortatro.cain.weiget.ijkplayer.DanmakuToast;
import com.dortatro.cain.weiget.ijkplayer.VideoControllerDanmakuEdit;
import com.dortatro.cain.weiget.ijkplayer.VideoControllerNormal;
import com.dortatro.cain.weiget.ijkplayer.VideoControllerSettings;
import com.dortatro.cain.weiget.ijkplayer.VideoSurface;
import com.simple.spiderman.SpiderMan;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmNativeExpressAd;
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener;
import com.sjm.sjmsdk.ad.SjmSize;

import app.api.ApiUrls;
import app.adapter.ImageArticleAdapter;
import app.adapter.ItemClickListener;
import app.adapter.SelectableTabAdapter;
import app.adapter.TabAdapter;
import app.comic.model.ResourceBean;
import app.comic.model.ResourceContent;
import app.comic.model.TextOptions;
import app.util.DensityUtils;
import app.util.FormatUtils;
import app.util.LevelHelper;
import app.util.SoftKeyboardPopup;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import master.flame.danmaku.ui.widget.DanmakuView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ResourceAnimeActivity extends BaseActivity implements SjmNativeExpressAdListener, SoftKeyboardPopup.KeyboardListener {

    /**
     * Brightness is simulated by this overlay's alpha rather than by the window brightness.
     * adjustBrightness raises it up to 0.7 to darken the video, and its value is carried to the
     * next episode through currentAlpha.
     */
    public View dimOverlay;
    /**
     * Disabled in initViews, so it only displays the simulated brightness as 70 minus alpha times
     * 100 and never takes user input.
     */
    public SeekBar brightnessBar;
    public RecyclerView episodeRecycler;
    public RecyclerView episodePanelRecycler;
    public SwipeRecyclerView resourceRecycler;
    public FrameLayout adContainer;
    /**
     * Its surface holder is attached to the player in initViews and again whenever the surface is
     * recreated, through surfaceCallback.
     */
    public VideoSurface videoSurface;
    public VideoControllerNormal videoController;
    public VideoControllerDanmakuEdit danmakuEditController;
    public VideoControllerSettings settingsController;
    /**
     * statusText opens the login screen for guests; seekTipText shows the seek target while
     * dragging; speedInfoText shows load status and then the network speed.
     */
    public TextView statusText, titleText, episodeText, speedText, seekTipText, descriptionText, speedInfoText;
    public EditText danmakuInput;
    /**
     * seekTipLayout is shown while the seek bar is being dragged; longPressLayout is shown while
     * long-press speed is active; brightnessPanel is shown while brightness is being changed by
     * gesture.
     */
    public LinearLayout adLayout, showPanelButton, episodePanel, closePanelButton, favoriteButton, downloadButton, reportButton, longPressLayout, seekTipLayout, brightnessPanel;
    /**
     * Two stacked danmaku views share the player clock. Barrages coloured #687FFF go to
     * danmakuViewSecondary, which uses its own style context; all other barrages go to
     * danmakuView.
     */
    public DanmakuView danmakuView, danmakuViewSecondary;
    /**
     * danmakuEditLayout is the input bar shown above the soft keyboard in full screen;
     * bufferingLayout is the loading overlay.
     */
    public RelativeLayout danmakuEditLayout, bufferingLayout, controlLayout;

    /**
     * Created in initViews only after the intent extras are validated, so it stays null when the
     * activity finishes early; the null checks in updateProgress and playVideo rely on that.
     */
    public IjkMediaPlayer mediaPlayer;
    public ImageView favoriteIcon;
    /**
     * Changed only by setFullScreen. The back handlers, the orientation listener, the keyboard
     * handler and the episode switchers all read it; the switchers pass it on as the
     * IntoFullScreen extra.
     */
    public boolean isFullScreen = false;
    public String videoUrl = null;
    /**
     * Source of truth for the favourite icon: progressTask redraws the icon from this flag every
     * second.
     */
    public boolean isFavorite = false;
    /**
     * True only when the launching intent carried IntoFullScreen equal to "1", as episode switches
     * from full screen do.
     */
    public boolean autoFullScreen = false;
    /**
     * The episode panel's item clicks are ignored while this is false, so taps that land during
     * the closing animation do nothing.
     */
    public boolean isPanelOpen = false;
    public boolean isDescriptionExpanded = false;
    /**
     * While true, the orientation listener stops flipping between the two landscape orientations
     * in full screen.
     */
    public boolean isScreenLocked = false;
    /**
     * Makes updateProgress schedule the automatic next-episode jump at most once per activity
     * instance. Nothing resets it, so after a failed jump (no next episode) the toast is not
     * repeated.
     */
    public boolean autoNextScheduled = false;
    public boolean sendingBarrage;

    /**
     * Same list object as app.contentList. Index i holds the episode whose number is i + 1, which
     * the next-episode lookup and the panel's initial selection both rely on.
     */
    public List<ResourceContent> episodeList;
    public ResourceBean currentResource;
    /**
     * Episode numbers start at 1. The belongId and episode number identify the stream, the
     * barrages and the history row.
     */
    public ResourceContent currentEpisode;
    public Animation slideInAnimation, slideOutAnimation;
    public OrientationEventListener orientationListener;
    public SelectableTabAdapter episodePanelAdapter;
    public SoftKeyboardPopup keyboardPopup;
    public DanmakuContext danmakuConfig;
    public DanmakuContext danmakuConfigSecondary;

    public CainApplication app = CainApplication.getInstance();
    public int navBarHeight = 0;
    /**
     * Danmaku type for barrages this user sends. It starts as right-to-left scrolling and is
     * changed only by onDanmakuPositionChange after its level checks.
     */
    public int barrageType = BaseDanmaku.TYPE_SCROLL_RL;
    /**
     * Hex colour with a leading '#'. sendBarrage strips the '#' for the request and parses the
     * full string for the local echo.
     */
    public String barrageColor = "#FFFFFF";
    /**
     * Last info code reported by the player. updateSpeedInfo shows the buffering overlay only
     * while it equals MEDIA_INFO_BUFFERING_START, so any later code hides the overlay again.
     */
    public int playerInfoCode = 0;
    /**
     * Incremented once per clock message: once when the clock starts and then every 60000 ms. It
     * therefore counts clock ticks, not seconds. onStop reports it and resets it to zero.
     */
    public int watchSeconds = 0;
    /**
     * Alpha of dimOverlay, passed between episodes as CurrentAlphaFloat. A value of 0 means none
     * was passed, and initViews then leaves the overlay at its layout default.
     */
    public float currentAlpha = 0.0F;
    /**
     * Set on the first video rendering start. Until then updateSpeedInfo leaves the status text
     * alone and sendBarrage refuses to send.
     */
    public boolean isPlayerReady = false;
    /**
     * Video length in milliseconds, set in onPrepared. While it is 0, updateProgress skips all
     * end-of-play handling.
     */
    public long duration = 0L;
    /**
     * Speed restored after a long press ends, and the target of the stepped ramp at startup.
     */
    public float normalSpeed = 1.0F;
    public float longPressSpeed = 2.0F;
    /**
     * Aspect-ratio index for setAspectRatio, applied whenever the configuration turns landscape.
     */
    public int proportion = 1;
    /**
     * 1 jumps to the next episode 5 s before the end, 2 pauses in the last second, 3 restarts in
     * the last second; any other value does nothing at the end.
     */
    public int onEndPlayMode = 1;
    /**
     * Percentage from 0 to 100; the danmaku views get this value divided by 100 as their alpha.
     */
    public int danmakuAlpha = 100;
    /**
     * Locale.US fixes the decimal separator to '.', so the formatted text always parses with
     * Float.parseFloat. For example, progress 37 becomes "0.37" and then 0.37f.
     */
    public DecimalFormat alphaFormat = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Carries the 50 ms steps of adjustSpeed. Pending steps are never cancelled, so a new target
     * can overlap an older ramp.
     */
    public Handler speedHandler = new Handler();
    public SharedPreferences prefs = app.preferences;
    /**
     * Filled by loadBarrages and read once by drawBarrages when the player is prepared; barrages
     * sent later are added to the views directly and not to this list.
     */
    public List<TextOptions> barrageList = new ArrayList<>();

    /**
     * Each message refreshes the controller's battery display and schedules clockTask again 60 s
     * later. The loop runs from initViews until onDestroy removes this handler's callbacks.
     */
    public Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 更新电量并累计观看时间
            videoController.setBattery(getBatteryLevel());
            watchSeconds++;
            clockHandler.postDelayed(clockTask, 60000L);
        }
    };
    /**
     * Sends a message instead of doing the work itself, so the battery and tick work always happen
     * in clockHandler.handleMessage.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            clockHandler.sendMessage(clockHandler.obtainMessage());
        }
    };

    /**
     * Only schedules the next progressTask run one second later. Together with progressTask, which
     * sends the message, this forms a self-sustaining one-second loop that stops when callbacks
     * are removed in onBackPressed or onDestroy.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 每秒更新一次进度
            progressHandler.postDelayed(progressTask, 1000L);
        }
    };
    /**
     * Runs on every tick: it queues the next tick first, then refreshes speed and buffering,
     * position and end-of-play handling, and the favourite icon.
     */
    public Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            progressHandler.sendMessage(progressHandler.obtainMessage());
            updateSpeedInfo();
            updateProgress();
            // Because this runs every second, the icon always ends up matching isFavorite,
            // whatever a network callback set in between.
            if (isFavorite) {
                favoriteIcon.setImageResource(R.drawable.ic_added);
            } else {
                favoriteIcon.setImageResource(R.drawable.ic_add);
            }
        }
    };

    /**
     * The player draws into whichever holder it was last given. initViews sets it once, and
     * surfaceCreated sets it again each time the surface is recreated.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            mediaPlayer.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    /**
     * In full screen, back only returns to portrait and keeps playing. Otherwise the danmaku views
     * are released and nulled, which the null checks elsewhere rely on, the progress loop is
     * stopped, and the player is released.
     */
    @Override
    public void onBackPressed() {
        // 退出全屏
        if (isFullScreen) {
            setFullScreen(false);
            videoController.setFullScreen(false);
        } else {
            super.onBackPressed();
            if (danmakuView != null) {
                danmakuView.release();
                danmakuView = null;
                danmakuViewSecondary.release();
                danmakuViewSecondary = null;
            }
            // 释放资源
            progressHandler.removeCallbacksAndMessages(null);
            mediaPlayer.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setAspectRatio(proportion);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();

            // 设置视频表面宽度和高度
            params.width = app.screenWidth;
            params.height = params.width * 10 / 16;

            videoSurface.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_video_resource_json);
        // 加载 ijkplayer 库
        IjkMediaPlayer.loadLibrariesOnce(null);

        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        IjkMediaPlayer.native_profileBegin("libijkffmpeg.so");
        IjkMediaPlayer.native_profileBegin("libijksdl.so");

        // Keeping the screen on here, and again on the surface holder in initViews, stops the
        // display from sleeping during playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 设置屏幕常亮
        getWindow().setStatusBarColor(Color.BLACK);
        initViews();
        // initViews finishes the activity when the intent lacks the resource, the episode or the
        // episode list. Returning here keeps the later setup steps from touching the player and
        // views it never created.
        if (isFinishing()) {
            return;
        }
        // The listeners must be attached before loadResourceData can reach playVideo, so the
        // prepared and info callbacks exist when the player reports them.
        setupPlayerListeners();
        loadResourceData();
        initAds();
        setupButtons();
        // Builds the danmaku contexts that addBarrage reads; the prepared callback, which draws
        // the barrages, cannot run before the stream URL arrives and prepareAsync completes.
        initDanmaku();
        loadBarrages();
        loadRecommendations();
        startOrientationListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (keyboardPopup == null) {
            return;
        }
        keyboardPopup.close();
        mediaPlayer.release();
        mediaPlayer = null;
        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
            danmakuViewSecondary.release();
            danmakuViewSecondary = null;
        }
        progressHandler.removeCallbacksAndMessages(null);
        clockHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                setFullScreen(false);
                videoController.setFullScreen(false);
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        keyboardPopup.setListener(null);
        try {
            videoController.setVideoStatus(VideoControllerNormal.PAUSE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.pause();
            danmakuViewSecondary.pause();
        }
        orientationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboardPopup.setListener(this);
        videoController.setVideoStatus(VideoControllerNormal.START);
        danmakuView.resume();
        danmakuViewSecondary.resume();
        if (null != orientationListener) {
            orientationListener.enable();
        }
    }

    @Override
    public void onSjmAdClicked() {
        Toast.makeText(this, "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // 上报观看时间
        if (app.loggedIn && app.userId.intValue() != 10) {
            Integer userId = app.userId;
            // userId.intValue() + watchSeconds is evaluated as integer addition before the string
            // is appended. For example, id 42 with 15 ticks hashes "57" followed by the suffix,
            // not "4215".
            String key = Md5Util.md5(userId.intValue() + watchSeconds + "video-site.example", false, 32);
            HttpClient.get(ApiUrls.insertVTimeUrl + "?id=" + userId + "&vTime=" + watchSeconds + "&key=" + key, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {

                }
            });
            watchSeconds = 0;
        }
    }

    /**
     * Attaches the click handlers for the panel, description, report, download and favourite
     * controls. Guests are redirected to LoginActivity wherever login is required.
     */
    public final void setupButtons() {

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.loggedIn) {
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录", Toast.LENGTH_SHORT).show();
                    // In full screen the login screen is not opened, so only the toast appears and
                    // the edit layout stays as it is.
                    if (!isFullScreen) {
                        // 启动登录界面
                        Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                        startActivity(intent);
                        danmakuEditLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        closePanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes episode clicks on the panel ignored as soon as
                // closing starts.
                isPanelOpen = false;
                // 播放关闭面板的动画
                episodePanel.startAnimation(slideOutAnimation);
                episodePanelRecycler.setVisibility(View.GONE);
                // 隐藏播放列表面板
                episodePanel.setVisibility(View.GONE);
            }
        });

        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between a two-line preview and an effectively unlimited 999 lines.
                if (isDescriptionExpanded) {
                    isDescriptionExpanded = false;
                    descriptionText.setMaxLines(2);
                } else {
                    descriptionText.setMaxLines(999);
                    isDescriptionExpanded = true;
                }
            }
        });

        showPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag prevents replaying the slide-in animation while the panel is already
                // open.
                if (!isPanelOpen) {
                    isPanelOpen = true;
                    // 播放打开面板的动画
                    episodePanel.startAnimation(slideInAnimation);
                    episodePanelRecycler.setVisibility(View.VISIBLE);
                    // 显示播放列表面板
                    episodePanel.setVisibility(View.VISIBLE);
                }
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动举报界面
                Intent intent = new Intent(ResourceAnimeActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.loggedIn) {
                    // Downloads need level 3 or above, computed from app.experience by
                    // LevelHelper; the DownloadActivity is started with Type 0.
                    if (LevelHelper.getLevel(app.experience) < 3) {
                        Toast.makeText(ResourceAnimeActivity.this, "Lv3开放下载功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 启动下载界面
                    Intent intent = new Intent(ResourceAnimeActivity.this, DownloadActivity.class);
                    intent.putExtra("Type", 0);
                    startActivity(intent);
                } else {
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login without any request being made.
                if (!app.loggedIn) {
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                // 暂时禁用按钮点击
                favoriteButton.setEnabled(false);
                String addUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=add&resourceId=" + currentResource.getId());
                String removeUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=remove&resourceId=" + currentResource.getId());
                // The flag flips before the request is sent. The callbacks only re-enable the
                // button, set the icon and show a message; they never change the flag again.
                if (isFavorite) {
                    // 从收藏中移除资源
                    isFavorite = false;
                    HttpClient.get(removeUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 启用按钮点击
                                    favoriteButton.setEnabled(true);
                                    Toast.makeText(ResourceAnimeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The response body is read on OkHttp's background thread; only the
                            // parsed result touches views, inside runOnUiThread.
                            final String resp = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 启用按钮点击
                                    favoriteButton.setEnabled(true);
                                    try {
                                        JSONObject jsonObject = new JSONObject(resp);
                                        int code = jsonObject.getInt("code");
                                        // A response code of 200 counts as success. Any other
                                        // code, or a body that fails to parse, leaves the icon at
                                        // its previous state until the next progressTask tick
                                        // redraws it from isFavorite.
                                        if (code == 200) {
                                            Snackbar.make(favoriteButton, "取消收藏成功", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_add);
                                        } else {
                                            Snackbar.make(favoriteButton, "取消收藏失败", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_added);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(ResourceAnimeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // 添加资源到收藏
                    isFavorite = true;
                    HttpClient.get(addUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 启用按钮点击
                                    favoriteButton.setEnabled(true);
                                    Toast.makeText(ResourceAnimeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String resp = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 启用按钮点击
                                    favoriteButton.setEnabled(true);
                                    try {
                                        JSONObject jsonObject = new JSONObject(resp);
                                        int code = jsonObject.getInt("code");
                                        if (code == 200) {
                                            Snackbar.make(favoriteButton, "收藏成功", Snackbar.LENGTH_SHORT).show();
                                            // 修改收藏图标
                                            favoriteIcon.setImageResource(R.drawable.ic_added);
                                        } else {
                                            Snackbar.make(favoriteButton, "收藏失败", Snackbar.LENGTH_SHORT).show();
                                            // 恢复收藏图标
                                            favoriteIcon.setImageResource(R.drawable.ic_add);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(ResourceAnimeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    /**
     * Wires the settings panel, the player callbacks, the danmaku clocks, the gesture controller
     * and the danmaku edit panel. The mediaPlayer and view fields must already be set, so this
     * runs after initViews.
     */
    public final void setupPlayerListeners() {
        danmakuInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        danmakuInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the controller's own input text in step with danmakuInput, which is the
                // field shown above the keyboard in full screen.
                videoController.setEditText(danmakuInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        settingsController.setListener(new VideoControllerSettings.onSettingListener() {
            @Override
            public void onExitClick() {
                // 设置设置视图为隐藏
                settingsController.setVisibility(View.GONE);
                // 设置回放控制器为显示
                videoController.setDynamicVisibility(View.VISIBLE);
            }

            @Override
            public void onLongClickSpeedChange(float speed, int select) {
                longPressSpeed = speed;
                speedText.setText("倍速播放中：" + speed + "x");

                SharedPreferences.Editor editor = app.editor;
                editor.putFloat("IJK_PLAYER_LONG_CLICK_SPEED", speed);
                editor.putInt("IJK_PLAYER_LONG_CLICK_SPEED_SELECT", select);
                editor.commit();
            }

            @Override
            public void onNormalSpeedChange(float speed, int select) {
                // Ramps the playback speed to the new value in 0.25 steps. The select index is
                // stored so the settings panel can restore its highlighted choice.
                adjustSpeed(speed);
                normalSpeed = speed;
                SharedPreferences.Editor editor = app.editor;
                editor.putFloat("IJK_PLAYER_NORMAL_SPEED", speed);
                editor.putInt("IJK_PLAYER_NORMAL_SPEED_SELECT", select);
                editor.commit();
            }

            @Override
            public void onDanmakuSpeedChange(float speed, int select) {
                // The same factor goes to both contexts so scrolling barrages on the two layers
                // keep the same pace.
                danmakuConfig.setScrollSpeedFactor(speed);
                danmakuConfigSecondary.setScrollSpeedFactor(speed);
                SharedPreferences.Editor editor = app.editor;
                editor.putFloat("IJK_PLAYER_DANMAKU_SPEED", speed);
                editor.putInt("IJK_PLAYER_DANMAKU_SPEED_SELECT", select);
                editor.commit();
            }

            @Override
            public void onEndPlayerChange(int value, int select) {
                onEndPlayMode = value;
                SharedPreferences.Editor editor = app.editor;
                editor.putInt("IJK_PLAYER_ON_END_PLAY", value);
                editor.putInt("IJK_PLAYER_ON_END_PLAY_SELECT", select);
                editor.commit();
            }

            @Override
            public void onDanmakuAlphaChange(int progress) {
                // The alpha is rounded to two decimals through alphaFormat before being applied to
                // both layers; the raw progress value is what gets saved.
                float alpha = Float.parseFloat(alphaFormat.format(progress / 100f));
                danmakuView.setAlpha(alpha);
                danmakuViewSecondary.setAlpha(alpha);
                SharedPreferences.Editor editor = app.editor;
                editor.putInt("IJK_PLAYER_DANMAKU_ALPHA", progress);
                editor.commit();
            }

            @Override
            public void onPlayerProportionChange(int value) {
                proportion = value;
                SharedPreferences.Editor editor = app.editor;
                editor.putInt("IJK_PLAYER_PROPORTION", value);
                // The same value is stored as both the ratio and the selected index, because
                // setAspectRatio's index is also the panel's index.
                editor.putInt("IJK_PLAYER_PROPORTION_SELECT", value);
                editor.commit();
                setAspectRatio(value);
            }
        });

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // The error only updates the status text; nothing is released or retried here.
                speedInfoText.setText("获取流信息失败，请点击下方“反馈”");
                return false;
            }
        });
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Every info code is recorded, including ones the switch ignores, because
                // updateSpeedInfo compares against the latest one to decide whether the buffering
                // overlay is shown.
                playerInfoCode = what;
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        // 准备就绪，可以开始播放
                        isPlayerReady = true;
                        speedInfoText.setText("加载完成！准备播放");
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        videoController.setVideoStatus(VideoControllerNormal.START);
                        break;
                    // The raw codes from 10003 to 10007 each map to a status message shown in the
                    // speed text until the player becomes ready.
                    case 10003:
                        speedInfoText.setText("开始音频解码");
                        break;
                    case 10004:
                        speedInfoText.setText("开始视频解码");
                        break;
                    case 10005:
                        speedInfoText.setText("获取连接成功");
                        break;
                    case 10006:
                        speedInfoText.setText("获取流信息成功");
                        break;
                    case 10007:
                        speedInfoText.setText("调用媒体信息组件成功");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // 弹幕时间跟随播放器进度
        danmakuViewSecondary.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
                // The player can be null after onDestroy while the danmaku thread still calls in,
                // so the clock only updates while the player exists. Driving the danmaku timer
                // from the player position keeps barrages aligned through seeks, pauses and speed
                // changes.
                if (mediaPlayer != null) {
                    timer.update(mediaPlayer.getCurrentPosition());
                }
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void prepared() {

            }

            @Override
            public void drawingFinished() {

            }
        });
        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
                if (mediaPlayer != null) {
                    timer.update(mediaPlayer.getCurrentPosition());
                }
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }

            @Override
            public void prepared() {

            }

            @Override
            public void drawingFinished() {

            }
        });
        videoController.setVideoControllerListener(new VideoControllerNormal.VideoControllerListener() {

            @Override
            public void onGestureSeekTo(long pos) {
                seekTipLayout.setVisibility(View.GONE);
                videoController.setVideoStatus(VideoControllerNormal.PAUSE);
                bufferingLayout.setVisibility(View.VISIBLE);
                mediaPlayer.seekTo(pos);
                videoController.setVideoStatus(VideoControllerNormal.START);
                danmakuView.seekTo(Long.valueOf(pos));
                danmakuViewSecondary.seekTo(Long.valueOf(pos));
            }

            @Override
            public void onBackClick() {
                // Same behaviour as the hardware back key: leave full screen if active, otherwise
                // close the page.
                if (isFullScreen) {
                    videoController.setFullScreen(false);
                    setFullScreen(false);
                } else {
                    finish();
                }
            }

            @Override
            public void onFullScreenClick() {
                if (isFullScreen) {
                    setFullScreen(false);
                    videoController.setFullScreen(true);
                } else {
                    setFullScreen(true);
                    videoController.setFullScreen(false);
                }
            }

            @Override
            public void onSettingsClick() {
                // The settings panel refreshes its selections before it is shown, and the keyboard
                // is closed so it cannot cover the panel.
                settingsController.onOpenSettings();
                settingsController.setVisibility(View.VISIBLE);
                videoController.setDynamicVisibility(View.GONE);
                videoController.CloseKeyBoard();
            }

            @Override
            public void onNextEpisodeClick() {
                // 集数从1开始，按当前集数取到的就是下一集
                int select = currentEpisode.getEpisode();
                try {
                    ResourceContent nextEpisode = (ResourceContent) app.contentList.get(select);
                    Intent intent = new Intent(ResourceAnimeActivity.this, ResourceAnimeActivity.class);
                    intent.putExtra("ResourceBean", currentResource);
                    intent.putExtra("ResourceContentBean", nextEpisode);
                    intent.putExtra("CurrentAlphaFloat", currentAlpha);
                    if (isFullScreen) {
                        intent.putExtra("IntoFullScreen", "1");
                    }
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ResourceAnimeActivity.this, "没有最新的一集了~", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBarrageSend(String content) {
                // Guests are taken out of full screen first so the login screen opens in portrait.
                if (app.loggedIn) {
                    sendBarrage(barrageColor, content);
                    danmakuInput.setText("");
                } else {
                    setFullScreen(false);
                    videoController.setFullScreen(false);
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onDanmakuEditClick() {
                // The edit panel replaces the normal controls until its back button is pressed.
                danmakuEditController.openEditSettings();
                danmakuEditController.setVisibility(View.VISIBLE);
                videoController.setDynamicVisibility(View.GONE);
                videoController.CloseKeyBoard();
            }

            @Override
            public void onBarrageVisibility(int visibility) {
                danmakuView.setVisibility(visibility);
                danmakuViewSecondary.setVisibility(visibility);
            }

            @Override
            public void onDoubleTap() {
                // Pauses or resumes the player and both danmaku layers together, depending on
                // whether the player is currently playing.
                if (mediaPlayer.isPlaying()) {
                    videoController.setVideoStatus(VideoControllerNormal.PAUSE);
                    danmakuView.pause();
                    danmakuViewSecondary.pause();
                    videoController.setVideoStatus(VideoControllerNormal.PAUSE);
                } else {
                    videoController.setVideoStatus(VideoControllerNormal.START);
                    danmakuView.resume();
                    danmakuViewSecondary.resume();
                    videoController.setVideoStatus(VideoControllerNormal.START);
                }
            }

            @Override
            public void onLongClick() {
                // Playback and paused danmaku layers are resumed first so the speed-up is visible
                // at once, even when the long press began while paused.
                videoController.setVideoStatus(VideoControllerNormal.START);
                if (danmakuView.isPaused() || danmakuViewSecondary.isPaused()) {
                    danmakuView.resume();
                    danmakuViewSecondary.resume();
                }
                // 切换到长按倍速
                adjustSpeed(longPressSpeed);
                longPressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelLongClick() {
                // Ramps back to the saved normal speed instead of switching to 1.0.
                adjustSpeed(normalSpeed);
                longPressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSeekBarChange(int progress) {
                seekTipText.setText("跳转至 " + FormatUtils.formatTime(progress));
            }

            @Override
            public void onSeekBarTrackingStart(int progress) {
                seekTipLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSeekBarTrackingStop(int progress) {
                // When the controller is hidden the drag is dropped without seeking, which leaves
                // the seek tip visible.
                if (videoController.getVisibility() == View.GONE) {
                    return;
                }
                seekTipLayout.setVisibility(View.GONE);
                videoController.setVideoStatus(VideoControllerNormal.PAUSE);
                bufferingLayout.setVisibility(View.VISIBLE);
                long position = progress;
                mediaPlayer.seekTo(position);
                // The danmaku layers are paused along with the seek; onSeekComplete resumes them
                // once the player has reached the new position.
                danmakuView.pause();
                danmakuView.seekTo(Long.valueOf(position));
                danmakuViewSecondary.pause();
                danmakuViewSecondary.seekTo(Long.valueOf(position));
            }

            @Override
            public void onLightChange(int value) {
                // The value is a direction code: 1 darkens and 2 lightens, as handled by
                // adjustBrightness.
                adjustBrightness(value);
                brightnessPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelChangeLight() {
                brightnessPanel.setVisibility(View.GONE);
            }

            @Override
            public void onVideoChange(int video) {
                // The value is a direction code: 1 raises and 2 lowers the media volume.
                adjustVolume(video);
            }

            @Override
            public void onScreenLock(boolean lock) {
                // Read by the orientation listener to stop rotating in full screen.
                isScreenLocked = lock;
                videoController.CloseKeyBoard();
            }

            @Override
            public void onPauseClick() {
                mediaPlayer.pause();
                danmakuView.pause();
                danmakuViewSecondary.pause();
            }

            @Override
            public void onDanmakuFocusChange(boolean isFocus) {

            }

            @Override
            public void onStartClick() {
                mediaPlayer.start();
                danmakuView.resume();
                danmakuViewSecondary.resume();
            }
        });
        danmakuEditController.setListener(new VideoControllerDanmakuEdit.onListener() {
            @Override
            public void onBackClick() {
                danmakuEditController.setVisibility(View.GONE);
                videoController.setDynamicVisibility(View.VISIBLE);
            }

            // Returns true only when the type was accepted, so the edit panel can keep its
            // highlighted choice in sync. Scrolling is open to every logged-in user, top needs
            // level 4, bottom needs level 5, and any other type is rejected.
            @Override
            public boolean onDanmakuPositionChange(int type) {
                if (!app.loggedIn) {
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录！", Toast.LENGTH_SHORT).show();
                    if (!isFullScreen) {
                        Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    return false;
                }
                if (type == BaseDanmaku.TYPE_SCROLL_RL) {
                    barrageType = type;
                    Toast.makeText(ResourceAnimeActivity.this, "切换弹幕类型：滚动", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (type == BaseDanmaku.TYPE_FIX_TOP) {
                    if (LevelHelper.getLevel(app.experience) < 4) {
                        Toast.makeText(ResourceAnimeActivity.this, "Lv4解锁顶部弹幕~", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    barrageType = type;
                    Toast.makeText(ResourceAnimeActivity.this, "切换弹幕类型：顶部", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (type == BaseDanmaku.TYPE_FIX_BOTTOM) {
                    if (LevelHelper.getLevel(app.experience) < 5) {
                        Toast.makeText(ResourceAnimeActivity.this, "Lv5解锁底部弹幕~", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    barrageType = type;
                    Toast.makeText(ResourceAnimeActivity.this, "切换弹幕类型：底部", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }

            @Override
            public void onDanmakuColorChange(int type) {
                if (!app.loggedIn) {
                    Toast.makeText(ResourceAnimeActivity.this, "请先完成登录！", Toast.LENGTH_SHORT).show();
                    if (!isFullScreen) {
                        Intent intent = new Intent(ResourceAnimeActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    return;
                }
                // Type 1 (white) is open to every logged-in user; types 2 and above need level 4.
                // Types outside 1–8 pass the check but leave the colour unchanged.
                if (type >= 2 && LevelHelper.getLevel(app.experience) < 4) {
                    Toast.makeText(ResourceAnimeActivity.this, "Lv4解锁彩色弹幕", Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (type) {
                    case 1:
                        barrageColor = "#FFFFFF";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "白色", Color.parseColor(barrageColor));
                        break;
                    case 2:
                        barrageColor = "#FF3131";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "红色", Color.parseColor(barrageColor));
                        break;
                    case 3:
                        barrageColor = "#68E822";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "绿色", Color.parseColor(barrageColor));
                        break;
                    case 4:
                        barrageColor = "#03A9F4";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "青色", Color.parseColor(barrageColor));
                        break;
                    case 5:
                        barrageColor = "#FA92B5";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "粉色", Color.parseColor(barrageColor));
                        break;
                    case 6:
                        barrageColor = "#687FFF";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "蓝色", Color.parseColor(barrageColor));
                        break;
                    case 7:
                        barrageColor = "#FF794F";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "橙色", Color.parseColor(barrageColor));
                        break;
                    case 8:
                        barrageColor = "#FD81F1";
                        DanmakuToast.onShowToast(ResourceAnimeActivity.this, "渐变粉", Color.parseColor(barrageColor));
                        break;
                    default:
                        break;
                }
            }

        });
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Both danmaku layers start only now, when the stream has a timeline. The barrages
                // loaded so far are then added, and the duration feeds the time label, the seek
                // bar range and end-of-play detection.
                videoController.setVideoStatus(VideoControllerNormal.START);
                danmakuView.start();
                danmakuViewSecondary.start();
                drawBarrages();
                videoController.setMaxTime(FormatUtils.formatTime(mediaPlayer.getDuration()));
                duration = mediaPlayer.getDuration(); // 设置视频时长
                videoController.setSeekBarMax((int) mediaPlayer.getDuration());
                bufferingLayout.setVisibility(View.GONE);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                videoController.setVideoStatus(VideoControllerNormal.START);
                danmakuView.resume();
                danmakuViewSecondary.resume();
            }
        });
    }

    /**
     * Sends two independent requests. For logged-in users, one asks whether the resource is a
     * favourite. The other fetches the episode's stream URL, which leads to playVideo. Either may
     * finish first.
     */
    public final void loadResourceData() {

        // 判断是否已登录
        if (app.loggedIn) {
            HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=query-single&resourceId=" + currentResource.getId()), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ResourceAnimeActivity.this, "获取资源收藏状态失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String resp = response.body().string();
                    // 更新UI线程
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(resp);
                                int code = jsonObject.getInt("code");
                                if (code == 200) {
                                    // 根据API响应更新收藏状态
                                    if (jsonObject.getString("msg").equals("true")) {
                                        isFavorite = true;
                                        favoriteIcon.setImageResource(R.drawable.ic_added);
                                    } else {
                                        isFavorite = false;
                                        favoriteIcon.setImageResource(R.drawable.ic_add);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SpiderMan.show(e);
                            }
                        }
                    });
                }
            });
        }
        // 构建带校验信息的请求URL
        long millis = System.currentTimeMillis();
        // Every part starts from a string, so all values are concatenated as text. For example,
        // "id" + 42 + "name" + a name + "belongId" + 7 + "episode" + 3 + "time" + the millisecond
        // value. The same millis value is sent as stamp so the request carries what was hashed.
        String key = Md5Util.md5("id" + app.userId + "name" + app.userName + "belongId" + currentEpisode.getBelongId() + "episode" + currentEpisode.getEpisode() + "time" + millis, false, 32);
        String url = ApiUrls.animeUrl + "?belongId=" + currentEpisode.getBelongId() + "&episode=" + currentEpisode.getEpisode() + "&key=" + key + "&stamp=" + millis;
        url = UserParamsHelper.appendUserParams(url);
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ResourceAnimeActivity.this, "获取资源链接失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resp = response.body().string();
                // 更新UI线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            int code = jsonObject.getInt("code");
                            // On a non-200 code the player is never given a source, so only the
                            // status messages set so far remain.
                            if (code != 200) {
                                Toast.makeText(ResourceAnimeActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            jsonObject = jsonObject.getJSONObject("data");
                            videoUrl = jsonObject.getString("Url");
                            speedInfoText.setText("正在打开视频");
                            // Runs on the UI thread, so prepareAsync and the controller update
                            // happen there.
                            playVideo(videoUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResourceAnimeActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });

    }

    /**
     * Called every second by progressTask. It refreshes the time label and seek bar, then applies
     * the end-of-play mode. The position and duration must both be non-zero, which keeps a
     * not-yet-prepared player from triggering the end handling.
     */
    public final void updateProgress() {
        if (mediaPlayer == null) {
            return;
        }

        long currentPosition = mediaPlayer.getCurrentPosition();
        videoController.setNowTime(FormatUtils.formatTime(currentPosition));
        videoController.setSeekBarNow((int) mediaPlayer.getCurrentPosition());

        switch (onEndPlayMode) {
            case 1:
                // Triggers 5 s before the end. For example, with a duration of 1,440,000 ms it
                // fires once the position reaches 1,435,000.
                if (currentPosition + 5000 >= duration && currentPosition != 0 && duration != 0) {
                    if (autoNextScheduled) {
                        return;  // 已经有一个延迟计划在等待执行
                    }
                    autoNextScheduled = true;
                    Toast.makeText(this, "将在5秒后为您切换到下一集", Toast.LENGTH_SHORT).show();
                    // The jump waits 5 s on a separate Handler that is never cancelled, so the
                    // isFinishing check below is what stops it after the user has left.
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 已离开播放页面则不再切换
                            if (isFinishing()) {
                                return;
                            }
                            // 集数从1开始，按当前集数取到的就是下一集
                            int select = currentEpisode.getEpisode();
                            try {
                                // Same zero-based lookup as onNextEpisodeClick: the current
                                // episode number is the next episode's index, and the last episode
                                // throws into the catch.
                                ResourceContent nextEpisode = (ResourceContent) app.contentList.get(select);
                                Intent intent = new Intent(ResourceAnimeActivity.this, ResourceAnimeActivity.class);
                                intent.putExtra("ResourceBean", currentResource);
                                intent.putExtra("ResourceContentBean", nextEpisode);
                                intent.putExtra("CurrentAlphaFloat", currentAlpha);
                                if (isFullScreen) {
                                    intent.putExtra("IntoFullScreen", "1");
                                }
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ResourceAnimeActivity.this, "没有最新的一集了~", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 5000);  // 延迟5000毫秒（5秒）
                }
                break;
            case 2:
                // Has no once-only flag, so it pauses and shows the toast on every tick while the
                // position is within the last second.
                if (currentPosition + 1000 >= duration && currentPosition != 0 && duration != 0) {
                    videoController.setVideoStatus(VideoControllerNormal.PAUSE);
                    Toast.makeText(this, "播放完成~", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (currentPosition + 1000 >= duration && currentPosition != 0 && duration != 0) {
                    // Seeking to 0 moves the position out of the last second, so the restart fires
                    // only once per pass.
                    mediaPlayer.seekTo(0);
                    Toast.makeText(this, "已重新播放", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Asks for up to six random resources and fills the grid. A tap opens that resource's info
     * page and closes this player.
     */
    public final void loadRecommendations() {
        String url = ApiUrls.randomResourceUrl + "?limit=6";
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ResourceAnimeActivity.this, "获取推荐资源失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            int code = jsonObject.getInt("code");
                            if (code != 200) {
                                return;
                            }
                            List<ResourceBean> list = new ArrayList<>();
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject resource = jsonArray.getJSONObject(i);
                                // All ten fields are read with strict getters, so a missing key in
                                // any item throws and the whole grid is skipped with an error
                                // toast.
                                ResourceBean rb = new ResourceBean(resource.getString("Name"), resource.getString("Alias"),
                                        resource.getString("Author"), resource.getString("ImgUrl"),
                                        resource.getString("Desc"), resource.getString("Category"),
                                        resource.getInt("Popularity"), resource.getInt("Year"),
                                        resource.getString("Area"), resource.getInt("Id")
                                );
                                rb.setHasAni(resource.getBoolean("hasAni"));
                                rb.setHasCom(resource.getBoolean("hasCom"));
                                rb.setStatus(Integer.valueOf(resource.getInt("Status")));
                                rb.setNewestEpisode(resource.getString("newestEpisode"));
                                list.add(rb);
                            }
                            ImageArticleAdapter imageArticleAdapter = new ImageArticleAdapter(list, ResourceAnimeActivity.this);
                            imageArticleAdapter.setListener(new ItemClickListener() {
                                @Override
                                public void onItemClick(int adapterPosition) {
                                    Intent intent = new Intent(ResourceAnimeActivity.this, ResourceInfoActivity.class);
                                    intent.putExtra("Data", list.get(adapterPosition));
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            resourceRecycler.setAdapter(imageArticleAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResourceAnimeActivity.this, "加载资源失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Only in unlocked full screen does the device angle switch the video between the two
     * landscape orientations. Angles 45–134 request reverse landscape and 225–315 request
     * landscape; other angles keep the current orientation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void startOrientationListener() {
        // 初始化方向感应器
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;//手机平放时，检测不到有效的角度
                }
                if (isFullScreen) {
                    if (isScreenLocked) {
                        return;
                    }
                    if (orientation >= 45 && orientation < 135) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else if (orientation >= 225 && orientation <= 315) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        };
        // 启用监听器
        orientationListener.enable();
    }

    /**
     * Shows the network throughput in formatted size per second once the first frame has rendered,
     * and shows or hides the buffering overlay from the last info code.
     */
    public final void updateSpeedInfo() {
        if (mediaPlayer == null) {
            return;
        }

        long tcpSpeed = mediaPlayer.getTcpSpeed();

        if (!isPlayerReady) {
            return; //未准备好不更新速度
        }

        speedInfoText.setText(FormatUtils.formatSize(tcpSpeed) + "/S");
        if (playerInfoCode == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferingLayout.setVisibility(View.VISIBLE);
        } else {
            bufferingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests every stored barrage for the episode and converts each one into a TextOptions in
     * barrageList. Nothing is drawn here; drawBarrages adds them when the player is prepared.
     */
    public final void loadBarrages() {
        HttpClient.get(ApiUrls.selectBarrageUrl + "?belongId=" + currentEpisode.getBelongId() + "&belongEpisode=" + currentEpisode.getEpisode(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ResourceAnimeActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String res = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject.getInt("code") == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    // 自己发送的弹幕加粗显示
                                    boolean isSelf = item.getInt("UserId") == app.userId.intValue();
                                    String content = item.getString("BarrageContent");
                                    int type = item.getInt("BarrageType");
                                    // The server colour must be a string Color.parseColor accepts;
                                    // an invalid one throws and stops the rest of the list from
                                    // loading.
                                    int color = Color.parseColor(item.getString("BarrageColor"));
                                    // BarrageTime is the playback position in milliseconds at
                                    // which the barrage appears, matching the player-driven
                                    // danmaku clock.
                                    long time = item.getInt("BarrageTime");
                                    int userId = item.getInt("UserId");
                                    TextOptions barrage = new TextOptions();
                                    barrage.setText(content);
                                    barrage.setBold(isSelf);
                                    barrage.setStyle(type);
                                    barrage.setColor(color);
                                    barrage.setShadowColor(Color.BLACK);
                                    barrage.setSize(Integer.valueOf(12));
                                    barrage.setDelay(time);
                                    barrage.setUserId(userId);
                                    barrageList.add(barrage);
                                }
                            } else {
                                Toast.makeText(ResourceAnimeActivity.this, "加载弹幕失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResourceAnimeActivity.this, "加载弹幕失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds each loaded barrage to its layer; addBarrage chooses the layer by colour.
     */
    public final void drawBarrages() {
        // 绘制弹幕
        for (int i = 0; i < barrageList.size(); i++) {
            addBarrage(barrageList.get(i));
        }
    }

    /**
     * The parser yields an empty collection, so both views start empty and every barrage comes
     * from addBarrage.
     */
    public final BaseDanmakuParser createParserFactory() {
        return new BaseDanmakuParser() {
            @Override
            public IDanmakus parse() {
                return new Danmakus();
            }
        };
    }

    /**
     * Reads and validates the intent, creates the player, binds views, sizes the surface and
     * panels, records history and restores saved settings. The order matters: the player must
     * exist before its display and options are set, and keyboardPopup is created last.
     */
    public final void initViews() {
        currentResource = (ResourceBean) getIntent().getSerializableExtra("ResourceBean");
        currentEpisode = (ResourceContent) getIntent().getSerializableExtra("ResourceContentBean");
        currentAlpha = getIntent().getFloatExtra("CurrentAlphaFloat", 0f);
        episodeList = app.contentList;
        // 三个都不为空才代表可以播放视频
        if (currentEpisode == null || currentResource == null || episodeList == null) {
            Toast.makeText(this, "非法请求！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mediaPlayer = new IjkMediaPlayer();
        // 初始化控件
        statusText = findViewById(R.id.video_resource_play_progress_text);
        danmakuInput = findViewById(R.id.video_resource_play_barrage_input);
        danmakuEditLayout = findViewById(R.id.video_resource_play_danmaku_settings_layout);
        controlLayout = findViewById(R.id.video_resource_play_control_layout);
        danmakuEditController = findViewById(R.id.barrage_edit_controller);
        speedText = findViewById(R.id.long_speed_text);
        settingsController = findViewById(R.id.video_resource_play_settings_controller);
        brightnessBar = findViewById(R.id.video_resource_play_progress_bar);
        brightnessPanel = findViewById(R.id.video_resource_play_recommend_panel);
        episodePanelRecycler = findViewById(R.id.video_resource_recommend_recycler);
        adLayout = findViewById(R.id.video_resource_play_ad_layout);
        showPanelButton = findViewById(R.id.video_resource_open_panel_button);
        episodePanel = findViewById(R.id.video_resource_play_episode_panel);
        closePanelButton = findViewById(R.id.video_resource_close_panel_button);
        resourceRecycler = findViewById(R.id.resource_recycler);
        reportButton = findViewById(R.id.video_resource_report_button);
        danmakuViewSecondary = findViewById(R.id.ijkPlayer_danmakuView2);
        videoSurface = findViewById(R.id.ijkPlayer_surfaceView);
        danmakuView = findViewById(R.id.ijkPlayer_danmakuView);
        downloadButton = findViewById(R.id.video_resource_download_button);
        favoriteIcon = findViewById(R.id.video_resource_favorite_icon);
        favoriteButton = findViewById(R.id.video_resource_favorite_button);
        dimOverlay = findViewById(R.id.dim_overlay);
        episodeRecycler = findViewById(R.id.episode_recycler);
        adContainer = findViewById(R.id.sjm_native_express_container);
        longPressLayout = findViewById(R.id.long_click_layout);
        bufferingLayout = findViewById(R.id.buffering_layout);
        speedInfoText = findViewById(R.id.speed_info);
        titleText = findViewById(R.id.video_resource_title);
        episodeText = findViewById(R.id.video_resource_episode_name);
        videoController = findViewById(R.id.barrage_controller);
        seekTipLayout = findViewById(R.id.video_resource_episode_list_layout);
        seekTipText = findViewById(R.id.video_resource_TipsTextView);
        descriptionText = findViewById(R.id.description);

        videoSurface.getHolder().addCallback(surfaceCallback);
        videoSurface.getHolder().setKeepScreenOn(true);
        danmakuInput.setFocusable(true);
        danmakuInput.setFocusableInTouchMode(true);
        // A logged-in user who is banned from sending barrages gets a disabled input with a hint.
        if (!app.canSendBarrage && app.loggedIn) {
            videoController.setEditTextHint("已被禁止发送弹幕");
            videoController.setEditTextEnable(false);
        }
        brightnessBar.setEnabled(false);

        // 设置视频表面高宽比
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        // Portrait height is 10/16 of the screen width; for example, a width of 1080 gives 675.
        params.height = app.screenWidth * 10 / 16;
        videoSurface.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) brightnessPanel.getLayoutParams();
        params.width = app.screenWidth / 2;
        brightnessPanel.setLayoutParams(params);

        // Binds the current holder at once; surfaceCallback rebinds it if the surface is recreated
        // later.
        mediaPlayer.setDisplay(videoSurface.getHolder());

        // 显示资源名称和描述信息
        titleText.setText(currentResource.getName());
        episodeText.setText(currentEpisode.getName());
        descriptionText.setText("\t\t" + currentResource.getYear() + "  |  " + currentResource.getDescription().trim().replace("\n", "\n\t\t\t\t"));

        videoController.setTitle(currentResource.getName() + "\t" + currentEpisode.getName());

        // The progress loop starts before any stream is set; updateProgress copes because duration
        // stays 0 until onPrepared.
        progressHandler.post(progressTask);
        LinearLayoutManager ln = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        episodeRecycler.setLayoutManager(ln);
        StaggeredGridLayoutManager sgl = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        resourceRecycler.setLayoutManager(sgl);
        // 加载面板滑入滑出动画
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        // 尝试将视频进入全屏
        try {
            // A missing extra makes getStringExtra return null, and the resulting exception is
            // swallowed, leaving autoFullScreen false.
            autoFullScreen = getIntent().getStringExtra("IntoFullScreen").equals("1");
            if (autoFullScreen) {
                videoController.setFullScreen(true);
            }
        } catch (Exception ignored) {

        }

        TabAdapter tabAdapter = new TabAdapter(this, episodeList);
        tabAdapter.setSelectedItem(currentEpisode);
        // Tapping an episode restarts this activity for it, carrying the resource and dim alpha
        // but not full-screen mode.
        tabAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int adapterPosition) {
                Intent intent = new Intent(ResourceAnimeActivity.this, ResourceAnimeActivity.class);
                intent.putExtra("ResourceBean", currentResource);
                intent.putExtra("ResourceContentBean", episodeList.get(adapterPosition));
                intent.putExtra("CurrentAlphaFloat", currentAlpha);
                startActivity(intent);
                finish();
            }
        });
        episodeRecycler.setAdapter(tabAdapter);
        // Episode numbers are 1-based, so the selected position is the number minus 1.
        episodePanelAdapter = new SelectableTabAdapter(this, episodeList, currentEpisode.getEpisode() - 1);
        episodePanelAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int adapterPosition) {
                if (isPanelOpen) {
                    Intent intent = new Intent(ResourceAnimeActivity.this, ResourceAnimeActivity.class);
                    intent.putExtra("ResourceBean", currentResource);
                    intent.putExtra("ResourceContentBean", episodeList.get(adapterPosition));
                    intent.putExtra("CurrentAlphaFloat", currentAlpha);
                    startActivity(intent);
                    finish();
                }
            }
        });
        episodePanelRecycler.setAdapter(episodePanelAdapter);
        StaggeredGridLayoutManager episodePanelLayoutManager;
        // The grid uses as many columns as there are episodes, up to three.
        if (episodeList.size() == 1) {
            episodePanelLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        } else if (episodeList.size() == 2) {
            episodePanelLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            episodePanelLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        }
        episodePanelRecycler.setLayoutManager(episodePanelLayoutManager);

        if (autoFullScreen) {
            setFullScreen(true);
        }

        // 保存观看记录到数据库
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();

        // 判断是否存在相同Id的记录
        String selectQuery = "select * from LastReadHistory where Id = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(currentResource.getId())});

        if (cursor.moveToNext()) {
            String updateQuery = "update LastReadHistory set Episode = ? where Id = ?";
            db.execSQL(updateQuery, new String[]{String.valueOf(currentEpisode.getEpisode()), String.valueOf(currentResource.getId())});
        } else {
            String insertQuery = "insert into LastReadHistory(Id,Episode) values(?,?)";
            db.execSQL(insertQuery, new String[]{String.valueOf(currentResource.getId()), String.valueOf(currentEpisode.getEpisode())});
        }
        cursor.close();
        db.close();

        // 播放器参数设置
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);

        // 启动电量和观看时间的定时任务
        clockHandler.post(clockTask);

        // 设置面板高度为屏幕高度的一半
        ViewGroup.LayoutParams panelParams = episodePanel.getLayoutParams();
        panelParams.height = app.screenHeight / 2;
        episodePanel.setLayoutParams(panelParams);
        // 设置亮度
        if (currentAlpha != 0f) {
            dimOverlay.setAlpha(currentAlpha);
            brightnessBar.setProgress(70 - (int) (currentAlpha * 100));
        }

        // 初始化时应用存储的速度乘数
        normalSpeed = prefs.getFloat("IJK_PLAYER_NORMAL_SPEED", 1.0f);
        // Ramps from the player's current speed to the saved normal speed in 0.25 steps.
        adjustSpeed(normalSpeed);
        longPressSpeed = prefs.getFloat("IJK_PLAYER_LONG_CLICK_SPEED", 2.0f);
        speedText.setText("倍速播放中：" + longPressSpeed + "x");
        danmakuAlpha = prefs.getInt("IJK_PLAYER_DANMAKU_ALPHA", 100);
        danmakuView.setAlpha(danmakuAlpha / 100.0F);
        danmakuViewSecondary.setAlpha(danmakuAlpha / 100.0F);

        onEndPlayMode = prefs.getInt("IJK_PLAYER_ON_END_PLAY", 1);
        proportion = prefs.getInt("IJK_PLAYER_PROPORTION", 1);

        // Defaults of the saved selection indices, used when nothing has been stored; they are
        // passed together to the settings panel so its choices match the restored values.
        int normalSpeedSelect = prefs.getInt("IJK_PLAYER_NORMAL_SPEED_SELECT", 2);
        int longClickSpeedSelect = prefs.getInt("IJK_PLAYER_LONG_CLICK_SPEED_SELECT", 6);
        int danmakuSpeedSelect = prefs.getInt("IJK_PLAYER_DANMAKU_SPEED_SELECT", 2);
        int onEndPlaySelect = prefs.getInt("IJK_PLAYER_ON_END_PLAY_SELECT", 0);
        int playProportionSelect = prefs.getInt("IJK_PLAYER_PROPORTION_SELECT", 1);

        settingsController.initSelect(playProportionSelect, normalSpeedSelect, longClickSpeedSelect, danmakuSpeedSelect, danmakuAlpha, onEndPlaySelect);

        keyboardPopup = new SoftKeyboardPopup(this);
        // Posting defers show until the current message finishes, after onCreate has completed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                keyboardPopup.show();
            }
        });
    }

    /**
     * Builds two danmaku contexts with the same line limit and overlap rules. The secondary
     * context also gets its own cache stuffer for styled barrages. Both views are prepared with an
     * empty parser, and the saved scroll speed is applied last so it overrides the 1.0 default set
     * during setup.
     */
    public final void initDanmaku() {
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>(16);
        // Scrolling barrages are limited to 8 lines; other types have no limit set here.
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 8); // 设置最大显示行数

        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>(16); // 设置是否禁止重叠
        // Scrolling and top barrages get overlap handling; bottom barrages are not in the map.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);

        BaseDanmakuParser parser = createParserFactory();

        danmakuConfigSecondary = DanmakuContext.create();
        danmakuConfigSecondary.setDuplicateMergingEnabled(false);
        danmakuConfigSecondary.setScrollSpeedFactor(1.0F); // 设置弹幕滚动速度系数
        danmakuConfigSecondary.setScaleTextSize(1.5F); // 设置缩放比例
        danmakuConfigSecondary.setMaximumLines(maxLinesPair);
        danmakuConfigSecondary.setCacheStuffer(new VipDanmakuStyleSpanned(), new BaseCacheStuffer.Proxy() {
            @Override
            public void releaseResource(BaseDanmaku danmaku) {

            }

            @Override
            public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {

            }
        });
        // Applies the same danmaku style with a single parameter of 1.0 to both contexts.
        danmakuConfigSecondary.setDanmakuStyle(2, new float[]{1.0F});
        danmakuConfigSecondary.preventOverlapping(overlappingEnablePair);

        danmakuConfig = DanmakuContext.create();
        danmakuConfig.setDuplicateMergingEnabled(false);
        danmakuConfig.setScrollSpeedFactor(1.0F);
        danmakuConfig.setScaleTextSize(1.5F);
        danmakuConfig.setMaximumLines(maxLinesPair);
        danmakuConfig.setDanmakuStyle(2, new float[]{1.0F});
        danmakuConfig.preventOverlapping(overlappingEnablePair);

        // The views exist whenever initViews completed, so both are prepared here before the
        // player can report prepared.
        if (danmakuView != null) {
            danmakuView.prepare(parser, danmakuConfig);
            danmakuView.enableDanmakuDrawingCache(true);
            danmakuViewSecondary.prepare(parser, danmakuConfigSecondary);
            danmakuViewSecondary.enableDanmakuDrawingCache(true);
        }
        // 初始化时应用存储的速度乘数
        danmakuConfig.setScrollSpeedFactor(prefs.getFloat("IJK_PLAYER_DANMAKU_SPEED", 1.0f));
        danmakuConfigSecondary.setScrollSpeedFactor(prefs.getFloat("IJK_PLAYER_DANMAKU_SPEED", 1.0f));
    }

    /**
     * Ad-free users and a disabled ad switch both hide the ad area; otherwise a native express ad
     * is loaded into adContainer with width 400 and height 0, and its callbacks come back to this
     * activity.
     */
    public final void initAds() {
        if (app.adFree) {
            adLayout.setVisibility(View.GONE);
            return;
        }
        if (!app.adEnabled) {
            adLayout.setVisibility(View.GONE);
            return;
        }
        SjmNativeExpressAd ad = new SjmNativeExpressAd(this, "SJM_NATIVE_EXPRESS_AD_ID", this, adContainer);
        SjmSize sjmSize = new SjmSize(400, 0);
        ad.setSize(sjmSize);
        ad.loadAd();
    }

    /**
     * 调节音量
     * @param control 控制类型：1 增加音量，2 减少音量
     */
    public final void adjustVolume(int control) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (control) {
            case 1: // 增加音量
                // Adjusts the media stream one step and shows the system volume panel; control
                // codes other than 1 and 2 are ignored.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case 2: // 减少音量
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the two window flags that enterImmersive sets, so the system bars are shown again in
     * portrait.
     */
    public final void exitImmersive() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 设置视频表面高宽比
     *
     * @param ratio 0 为屏幕高度作宽度，1 为 16:10，2 为 16:9，3 为 5:4，4 为 4:3，5 为 1:1
     */
    public final void setAspectRatio(int ratio) {
        // Height is the screen width, which is the short side in landscape, and the width follows
        // from the ratio. For example, with a screen width of 1080, ratio 2 gives 1920 × 1080 and
        // ratio 4 gives 1440 × 1080. Case 0 uses the screen height as the width.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        int height = app.screenWidth;
        params.height = height;
        switch (ratio) {
            case 0:
                params.width = app.screenHeight;
                break;
            case 1:
                // 16:10
                params.width = height * 16 / 10;
                break;
            case 2:
                // 16:9
                params.width = height * 16 / 9;
                break;
            case 3:
                // 5:4
                params.width = height * 5 / 4;
                break;
            case 4:
                // 4:3
                params.width = height * 4 / 3;
                break;
            case 5:
                params.width = height;
                break;
            default:
                // 如果ratio不在预定义范围内，则不改变宽度
                break;
        }
        videoSurface.setLayoutParams(params);
    }

    // 以 0.25 为步长逐步调整播放速度
    public final void adjustSpeed(float speed) {
        try {
            if (mediaPlayer.getSpeed(1.0f) < speed) {
                mediaPlayer.setSpeed(mediaPlayer.getSpeed(1.0f) + 0.25f);
                if (mediaPlayer.getSpeed(1.0f) < speed) {
                    speedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustSpeed(speed);
                        }
                    }, 50);
                }
            } else if (mediaPlayer.getSpeed(1.0f) > speed) {
                mediaPlayer.setSpeed(mediaPlayer.getSpeed(1.0f) - 0.25f);
                if (mediaPlayer.getSpeed(1.0f) > speed) {
                    speedHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustSpeed(speed);
                        }
                    }, 50);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void adjustBrightness(int control) {
        // Re-reads the overlay alpha each time, so currentAlpha always holds the value from before
        // this change, which is the value passed to the next episode.
        currentAlpha = dimOverlay.getAlpha();
        switch (control) {
            case 1:
                // 增加遮罩透明度
                float increasedAlpha = currentAlpha + 0.02f;
                // Darkening moves in steps of 0.02 and is capped at 0.7; for example, from 0.69 it
                // stops at 0.7, giving bar progress 0.
                if (increasedAlpha > 0.7f) {
                    dimOverlay.setAlpha(0.7f); // 限制最大透明度为 0.7
                } else {
                    dimOverlay.setAlpha(increasedAlpha);
                }
                brightnessBar.setProgress(70 - (int) (dimOverlay.getAlpha() * 100));
                break;
            case 2:
                // 减少遮罩透明度
                dimOverlay.setAlpha(currentAlpha - 0.02f);
                brightnessBar.setProgress(70 - (int) (dimOverlay.getAlpha() * 100));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the battery charge as a percentage from the system battery service.
     */
    public final int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Full screen always means landscape with immersive flags, and leaving it always means
     * portrait without them. The rotation then triggers onConfigurationChanged, which resizes the
     * surface.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void setFullScreen(boolean full) {
        if (full) {
            isFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            enterImmersive();
        } else {
            isFullScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            exitImmersive();
        }
    }

    /**
     * Hides the status bar and lets the window extend past the screen insets while in full screen.
     */
    public final void enterImmersive() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Routes the URL through the application's caching proxy, sets it as the player's source with
     * the ijkhttphook: prefix, and starts asynchronous preparation. Playback starts from
     * onPrepared.
     */
    public final void playVideo(String url) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            String acceleratedUrl = CainApplication.getProxy(this).getProxyUrl(url);
            mediaPlayer.setDataSource("ijkhttphook:" + acceleratedUrl);
        } catch (IOException e) {
            e.printStackTrace();
            SpiderMan.show(e);
        }
        mediaPlayer.prepareAsync();
        videoController.setVideoStatus(VideoControllerNormal.START);
    }

    /**
     * Turns one TextOptions into a danmaku of its style type on the primary context. Nothing is
     * added when the type is unknown or the views were released.
     */
    public final void addBarrage(TextOptions barrage) {
        BaseDanmaku danmaku = danmakuConfig.mDanmakuFactory.createDanmaku(barrage.getStyle());
        if (danmaku != null && danmakuView != null) {
            danmaku.text = barrage.getText();
            danmaku.padding = 5;
            danmaku.priority = 1;
            danmaku.userId = barrage.getUserId();
            danmaku.setTime(barrage.getDelay());
            danmaku.textSize = DensityUtils.dpToPx(this, barrage.getSize().intValue());
            danmaku.textColor = barrage.getColor();
            danmaku.textShadowColor = barrage.getShadowColor();
            // Bold barrages, which are this user's own, get the border colour; others get 0,
            // meaning no border.
            if (barrage.isBold()) {
                danmaku.borderColor = barrage.getBorderColor();
            } else {
                danmaku.borderColor = 0;
            }
            // 蓝色弹幕显示在第二层弹幕视图上
            if (barrage.getColor() == Color.parseColor("#687FFF")) {
                danmakuViewSecondary.addDanmaku(danmaku);
            } else {
                danmakuView.addDanmaku(danmaku);
            }
        }
    }

    /**
     * Checks, in order, that the player exists and has rendered, that the text is not empty, that
     * the account may send, that the user is logged in and that their level is at least 2. Only
     * then does it send the barrage and, on success, show it locally.
     */
    public final void sendBarrage(String color, String content) {
        if (mediaPlayer == null) {
            return;
        }
        if (!isPlayerReady) {
            Toast.makeText(this, "视频加载完成后才可以发送弹幕~", Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.isEmpty() || content.equals("")) {
            Toast.makeText(this, "发送的弹幕内容不能为空~", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!app.canSendBarrage) {
            Toast.makeText(this, "当前账号已被禁止发送弹幕", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!app.loggedIn) {
            Toast.makeText(this, "请先完成登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(ResourceAnimeActivity.this, LoginActivity.class));
            return;
        }
        if (LevelHelper.getLevel(app.experience) < 2) {
            Toast.makeText(this, "Lv2解锁弹幕", Toast.LENGTH_SHORT).show();
            return;
        }
        Integer userId = app.userId;
        // The barrage is stamped with the current playback position in milliseconds, which is
        // where it will appear for other viewers.
        long time = mediaPlayer.getCurrentPosition();
        int type = barrageType;
        int belongId = currentEpisode.getBelongId();
        int belongEpisode = currentEpisode.getEpisode();
        String frontName = app.userName;

        String colorValue = color.replace("#", "");
        // The leading values are all numbers, so they are summed before any text is appended. For
        // example, id 42, time 12000, type 1, belongId 7 and episode 3 give 12053, followed by the
        // name, the content, the colour without '#' and the suffix.
        String key = Md5Util.md5(userId.intValue() + time + type + belongId + belongEpisode + frontName + content + colorValue + "video-site.example", false, 32);
        // Only the content is URL-encoded; the colour hex and numbers are sent as plain text.
        String url = ApiUrls.insertBarrageUrl + "?time=" + time + "&type=" + type + "&belongId=" + belongId + "&belongEpisode=" + belongEpisode + "&content=" + Uri.encode(content) + "&color=" + colorValue + "&key=" + key;
        url = UserParamsHelper.appendUserParams(url);
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendingBarrage = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ResourceAnimeActivity.this, "发送弹幕失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String res = response.body().string();
                sendingBarrage = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(res);

                            int code = jsonObject.getInt("code");
                            if (code == 200) {
                                Toast.makeText(ResourceAnimeActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                // The local copy uses the position at response time, not the one
                                // sent, so it can appear slightly later on this device.
                                long currentPosition = mediaPlayer.getCurrentPosition();
                                TextOptions barrage = new TextOptions();
                                barrage.setText(content);
                                barrage.setBold(true);
                                barrage.setStyle(barrageType);
                                barrage.setColor(Color.parseColor(color));
                                barrage.setShadowColor(Color.BLACK);
                                barrage.setSize(Integer.valueOf(12));
                                barrage.setDelay(currentPosition);
                                addBarrage(barrage);
                            } else {
                                Toast.makeText(ResourceAnimeActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(ResourceAnimeActivity.this, "发送弹幕失败", Toast.LENGTH_SHORT).show();
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onKeyboardStateChanged(int height, int orientation) {
        if (height > 0) { //弹起
            if (isFullScreen) {
                danmakuEditLayout.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) danmakuEditLayout.getLayoutParams();
                params.setMargins(0, 0, 0, height + navBarHeight);
                danmakuEditLayout.requestLayout();
                danmakuInput.requestFocus();
            } else {
                danmakuEditLayout.setVisibility(View.GONE);
            }
        } else { //收起
            danmakuEditLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardShown(int height) {
        navBarHeight = height;
    }

    @Override
    public void onSjmAdClosed() {

    }

    @Override
    public void onSjmAdError(SjmAdError sjmAdError) {

    }

    @Override
    public void onSjmAdLoaded() {

    }

    @Override
    public void onSjmAdShow() {

    }
}
