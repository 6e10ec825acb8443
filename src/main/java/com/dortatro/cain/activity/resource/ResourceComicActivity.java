/*
 * Displays a comic chapter by chapter in a full-screen portrait reader. Each chapter's image URLs
 * are fetched from a web API and kept in per-chapter maps keyed by chapter index. onCreate reads
 * the intent extras and binds the views in loadIntentData. loadChapter then shows the requested
 * chapter, polling once a second until fetchChapter has filled imageUrlMap and chapterInfoMap,
 * while preloadAdjacent fetches the neighbouring chapters ahead of time. Reader type, dark mode,
 * volume-key paging, image caching and reading order are restored from preferences at start and
 * saved whenever the settings panel changes them. The tick count is sent to the server in onStop,
 * and the last read episode is written to the local database in onPause.
 */
package com.dortatro.cain.activity.resource;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.weiget.comic.ComicController;
import com.dortatro.cain.weiget.comic.ComicControllerDirectory;
import com.dortatro.cain.weiget.comic.ComicControllerSetting;
import com.dortatro.cain.weiget.comic.ComicReader;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import app.api.ApiUrls;
import app.comic.model.ComicContent;
import app.comic.model.ResourceBean;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceComicActivity extends BaseActivity {

    // 应用单例
    public CainApplication app = CainApplication.getInstance();

    /**
     * Views bound in loadIntentData; every method below assumes they are non-null, so nothing that
     * touches them may run before it.
     */
    public LinearLayout loadingLayout;
    public TextView titleView, pageIndexView, pageCountView, timeView, batteryView;
    public ComicReader reader;
    public ComicController controller;
    public ComicControllerSetting settingView;
    public ComicControllerDirectory directory;
    public View darkMaskView;
    public DrawerLayout drawer;
    public Animation showControllerAnim, hideControllerAnim, showSettingAnim, hideSettingAnim;

    // 控制器是否显示
    public boolean controllerVisible = false;
    // 设置面板是否显示
    public boolean settingShowing = false;
    // 音量键翻页
    public boolean voiceTurn = false;
    // 阅读顺序是否翻转
    public boolean readTurn = false;

    // 资源信息
    public ResourceBean resourceBean;
    /**
     * Chapters from the intent; every map below is keyed by an index into this list.
     */
    public List<ComicContent> chapterList;
    /**
     * Index of the chapter on screen. It is set before loadChapter is called, so the one-second
     * retry inside loadChapter keeps polling, because that retry only fires while its chapter
     * still equals this value.
     */
    public int currentChapter;
    /**
     * URLs of the chapter on screen in display order, reversed when readTurn is set; the delayed
     * start-position step in loadChapter reads its size.
     */
    public List<String> imageUrls;

    // 预加载图片地址 Key:章节Int值 Value:图片URL数组(URL;URL;->";"结尾)
    public HashMap<Integer, String> imageUrlMap = new HashMap<>();
    // 预加载章节标题信息 Key:章节Int值 Value:标题信息 格式:长度;名称
    public HashMap<Integer, String> chapterInfoMap = new HashMap<>();
    /**
     * Per-chapter request flag. It turns true when a request starts and goes back to false only on
     * failure, so a chapter that was fetched successfully is never requested again.
     */
    public HashMap<Integer, Boolean> loadingFlags = new HashMap<>();

    /**
     * Counts ticks, not elapsed seconds: it grows by one as soon as the ticker starts and then
     * once per 90000 ms, so four minutes of reading gives 3 (ticks at 0, 90 and 180 s). onStop
     * sends it and resets it to 0.
     */
    public int readSeconds = 0;
    public Handler readTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            readSeconds++;
            // The next tick is posted on clockHandler rather than on this handler, so the pending
            // readTimeTicker sits in clockHandler's queue; onDestroy clears both handlers, which
            // ends the loop either way.
            clockHandler.postDelayed(readTimeTicker, 90000);
        }
    };
    public Runnable readTimeTicker = new Runnable() {
        @Override
        public void run() {
            Message message = readTimeHandler.obtainMessage();
            readTimeHandler.sendMessage(message);
        }
    };

    public Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 设置电池电量显示
            batteryView.setText(getBatteryLevel() + "%");
            // 设置时间显示
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            String time = df.format(Calendar.getInstance().getTime());
            timeView.setText(time);
            // Re-posts itself every 3000 ms, so the time and battery labels keep refreshing until
            // onDestroy removes the pending ticker.
            clockHandler.postDelayed(clockTicker, 3000);
        }
    };
    public Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            Message message = clockHandler.obtainMessage();
            clockHandler.sendMessage(message);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, because window features are fixed
        // once content is added; loadIntentData must come after setContentView because it looks up
        // the views.
        super.onCreate(savedInstanceState);

        // 全屏设置
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_resource_comic);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // 隐藏 ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // 关联刘海屏
        if (Build.VERSION.SDK_INT >= 28) {
            // Short-edges cutout mode (API 28 and up) lets the full-screen reader draw into the
            // cutout area on the short edges.
            final WindowManager.LayoutParams attribs = getWindow().getAttributes();
            attribs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attribs);
        }

        // 获取 Extra 数据
        loadIntentData();
        // loadIntentData calls finish when the chapter list or resource extra is missing;
        // returning here keeps loadChapter from touching a null chapterList.
        if (isFinishing())
            return;

        // 加载章节
        loadChapter(currentChapter);

        // 设置各个监听事件
        setupListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With volume-key paging off, every key gets its default handling, so the volume buttons
        // work as usual.
        if (!voiceTurn)
            return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning false at the first page leaves the key unconsumed, so volume-up then
                // changes the volume instead of paging before index 0.
                if (reader.getPosition() == 0)
                    return false;
                reader.setPosition(reader.getPosition() - 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                reader.setPosition(reader.getPosition() + 1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 离开 Activity 例：系统 Home Recent 遮挡住 Activity
     */
    @Override
    public void onPause() {
        super.onPause();
        // Covers the case where loadIntentData finished early because extras were missing; there
        // is then nothing to record.
        if (resourceBean == null || chapterList == null)
            return;
        // 上次阅读记录操作
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // 判断是否有上次阅读记录
        Cursor cursor = db.rawQuery("select * from LastComicReadHistory where Id = ?",
                new String[]{String.valueOf(resourceBean.getId())});
        // Select-then-write upsert keyed by the resource id. Each resource keeps one row, holding
        // the episode number of the chapter on screen rather than its list index.
        if (cursor.moveToNext()) {
            // 更新上次阅读记录
            db.execSQL("update LastComicReadHistory set Episode = ? where Id = ?",
                    new String[]{String.valueOf(chapterList.get(currentChapter).getEpisode()),
                            String.valueOf(resourceBean.getId())});
        } else {
            // 插入上次阅读记录
            db.execSQL("insert into LastComicReadHistory(Id,Episode) values(?,?)",
                    new String[]{String.valueOf(resourceBean.getId()),
                            String.valueOf(chapterList.get(currentChapter).getEpisode())});
        }
        cursor.close(); //关闭游标
        db.close(); // 关闭数据库
    }

    /**
     * 离开 Activity 例：跳转到其它 Activity
     */
    @Override
    public void onStop() {
        super.onStop();
        // 已登录且用户 id 不为 10 时，发送阅读时长
        if (app.loggedIn && app.userId != 10) {
            // The request carries the tick count, with an MD5 key built from the user id, the
            // count and a fixed suffix.
            Integer id = app.userId;
            String key = Md5Util.md5(id + readSeconds + "media-site.example", false, 32);
            // Both callbacks are empty, so the response and any failure are ignored.
            HttpClient.get(ApiUrls.insertVTimeUrl + "?id=" + id + "&vTime=" + readSeconds + "&key=" + key, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                }
            });
            // Reset as soon as the request is queued, whatever its outcome; the ticker itself
            // keeps running while the activity is stopped.
            readSeconds = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止电池电量、时间刷新和阅读时长计时器
        clockHandler.removeCallbacksAndMessages(null);
        // Both handlers are cleared because the read ticker is re-posted on clockHandler, and a
        // pending clock tick would otherwise update views after destruction.
        readTimeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 下一章
     */
    public final void nextChapter() {
        // At the last index the index is left unchanged. For example, with 10 chapters,
        // currentChapter 9 gives 9 + 1 == 10, and only the toast shows.
        if (currentChapter + 1 == chapterList.size()) {
            Toast.makeText(this, "已是最新章节~", Toast.LENGTH_SHORT).show();
        } else {
            currentChapter++;
            loadChapter(currentChapter);
            // Checked after loadChapter: a null entry means loadChapter has started a fetch and is
            // polling, so the user sees a loading notice with the chapter name.
            if (imageUrlMap.get(currentChapter) == null)
                Toast.makeText(this, "正在加载:" + chapterList.get(currentChapter).getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上一章
     */
    public final void previousChapter() {
        // Mirror of nextChapter at index 0: the index stays put and only the toast shows.
        if (currentChapter == 0) {
            Toast.makeText(this, "没有上一章了~", Toast.LENGTH_SHORT).show();
        } else {
            currentChapter--;
            loadChapter(currentChapter);
            if (imageUrlMap.get(currentChapter) == null)
                Toast.makeText(this, "正在加载:" + chapterList.get(currentChapter).getName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取应用当前屏幕亮度
     *
     * @return 窗口的 screenBrightness 值
     */
    public final double getScreenBrightness() {
        // Returns the window override in the range 0..1, or a negative value (the platform default
        // of -1) when the window follows the system brightness; loadIntentData falls back to the
        // system setting in that case.
        Window localWindow = getWindow();
        WindowManager.LayoutParams params = localWindow.getAttributes();
        return params.screenBrightness;
    }

    /**
     * 获取当前电池电量
     *
     * @return 电池电量(0~100)
     */
    public final int getBatteryLevel() {
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage; clockHandler calls
        // this every 3000 ms.
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * 加载数据
     *
     * @param chapter 章Int索引
     */
    public final void loadChapter(final int chapter) {
        // The loading layout stays visible while the chapter's URLs are missing; it is hidden only
        // once the data has been handed to the reader.
        loadingLayout.setVisibility(View.VISIBLE);

        // Neighbours are requested on every call, including each one-second retry; the
        // loadingFlags check in fetchChapter keeps these repeats from sending duplicate requests.
        List<String> imgList = new ArrayList<>(); // 章节图片地址集合

        // 预加载前后章节
        preloadAdjacent(chapter);

        // 网络请求此章图片信息
        if (imageUrlMap.get(chapter) == null) {
            // 加载此章节
            fetchChapter(chapter);
            // 1s后重试加载
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The retry stops once the user has moved to another chapter or the activity
                    // is finishing. Example: with chapter 4 missing, fetchChapter(4) runs, then
                    // loadChapter(4) repeats every second, with fetchChapter returning early while
                    // the flag is true, until the response fills imageUrlMap. If that request
                    // failed, the flag is false again and the next retry sends a new one.
                    if (chapter == currentChapter && !isFinishing())
                        loadChapter(chapter);
                }
            }, 1000);
            // Nothing below can run without the URL string, so this pass ends here and the retry
            // takes over.
            return;
        }
        // 获取章节图片数据
        String[] images = imageUrlMap.get(chapter).split(";");

        // 将数据保存到集合中
        imgList.clear();
        // The stored string ends with ';', which split drops, so "a;b;c;" gives three entries;
        // with readTurn they are added in the order c, b, a.
        if (readTurn) {
            for (int j = images.length - 1; j >= 0; j--) {
                imgList.add(images[j]);
            }
        } else {
            for (int j = 0; j < images.length; j++) {
                imgList.add(images[j]);
            }
        }

        imageUrls = imgList;
        // 设置漫画阅读器图片集合
        reader.setDataList(imgList);

        // 获取标题信息
        String chapterInfo = chapterInfoMap.get(chapter);
        // chapterInfoMap holds "length;name" and is written in fetchChapter together with
        // imageUrlMap, so an entry exists whenever the URLs do; for example, "20;Intro" gives
        // length 20 and the name Intro.
        Integer length = Integer.parseInt(chapterInfo.split(";")[0]);
        String name = chapterInfo.split(";")[1];
        // 设置上方标题信息
        pageCountView.setText(length + "");
        titleView.setText(name);
        // 设置控制器标题信息
        controller.setTitle(name);
        // 设置控制器进度条最大值
        controller.setProgressMax(length);
        // 设置目录播放中章节索引
        directory.setCurrentPosition(chapter);
        // The directory gets the current index and the list again, so its highlight follows
        // chapter changes made from the controller or by scrolling.
        directory.setComicContentBeanList(chapterList);
        // 进度条归零
        controller.setProgress(0);
        // 页码归零
        pageIndexView.setText("1");
        // 关闭Loading动画 打开阅读器
        loadingLayout.setVisibility(View.GONE);
        // 跳转到开始阅读位置
        new Handler().postDelayed(new Runnable() {
            // Posted with a 10 ms delay, so it runs on a later main-loop turn after setDataList.
            // With readTurn, the chapter's first page is the last list index, for example index 19
            // of 20.
            public void run() {
                // 阅读顺序(是否翻转)
                if (readTurn) {
                    reader.setPosition(imageUrls.size() - 1);
                } else {
                    reader.setPosition(0);
                }
                // 设置阅读顺序
                controller.setReadTurn(readTurn);
                reader.setReadTurn(readTurn);
                loadingLayout.setVisibility(View.GONE);
            }
        }, 10);
    }

    /**
     * 设置各个监听
     */
    public final void setupListeners() {
        // Each settings callback applies the change at once and commits it under the same
        // preference key that loadIntentData reads at start, so the choice survives a restart.
        settingView.setOnComicControllerSettingClick(new ComicControllerSetting.OnComicControllerSettingClick() {
            // 屏幕亮度调节
            @Override
            public void onScreenLightChange(int light) {
                // The panel reports brightness on a 0..255 scale; applyBrightness turns it into
                // the window's 0..1 value.
                applyBrightness(light);
            }

            // 夜间模式
            @Override
            public void onDarkModeChange(boolean enable) {
                if (enable) {
                    darkMaskView.setVisibility(View.VISIBLE);

                    // 保存选择记录
                    app.editor.putBoolean("DarkMode", true);
                    app.editor.commit();
                } else {
                    darkMaskView.setVisibility(View.GONE);

                    // 保存选择记录
                    app.editor.putBoolean("DarkMode", false);
                    app.editor.commit();
                }
            }

            // 音量键翻页
            @Override
            public void onVoiceTurnChange(boolean enable) {
                voiceTurn = enable;

                // 保存选择记录
                app.editor.putBoolean("Voice", enable);
                app.editor.commit();
            }

            // 阅读顺序
            @Override
            public void onReadTurn(boolean enable) {
                // The flag, controller and reader are updated first, so the loadChapter call below
                // builds the image list in the new order and opens the chapter's first page; the
                // current page is not kept.
                readTurn = enable;
                controller.setReadTurn(readTurn);
                reader.setReadTurn(readTurn);

                // 保存选择记录
                app.editor.putBoolean("ReadTurn", enable);
                app.editor.commit();

                // 翻转阅读 实际为反向加载图片
                loadChapter(currentChapter);

                if (readTurn) {
                    Toast.makeText(ResourceComicActivity.this, "开启阅读翻转", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResourceComicActivity.this, "关闭阅读翻转", Toast.LENGTH_SHORT).show();
                }
            }

            // 阅读风格
            // type为0 水平滑动
            // type为1 垂直滑动
            @Override
            public void onReaderTypeClick(int type) {
                switch (type) {
                    case 0:
                        // Choosing the type already in use returns before the toast and the save.
                        if (reader.getReaderType() == 0) {
                            return;
                        }
                        reader.setReaderType(0);
                        // The current position is passed back to the reader after the type change,
                        // so it is applied again under the new layout.
                        reader.setPosition(reader.getPosition());
                        Toast.makeText(ResourceComicActivity.this, "已切换至水平阅读", Toast.LENGTH_SHORT).show();

                        // 保存选择记录
                        app.editor.putInt("ReaderType", 0);
                        app.editor.commit();
                        break;
                    case 1:
                        if (reader.getReaderType() == 1) {
                            return;
                        }
                        reader.setReaderType(1);
                        reader.setPosition(reader.getPosition());
                        Toast.makeText(ResourceComicActivity.this, "已切换至垂直阅读", Toast.LENGTH_SHORT).show();

                        // 保存选择记录
                        app.editor.putInt("ReaderType", 1);
                        app.editor.commit();
                        break;
                }
            }

            // 缓存图片
            @Override
            public void onCacheImageChange(boolean enable) {
                // This switch only reaches the reader; the Glide preloads in preloadImages always
                // use disk caching.
                reader.setCacheImage(enable);

                // 保存选择记录
                app.editor.putBoolean("Cache", enable);
                app.editor.commit();
            }
        });
        directory.setOnDirectoryListener(new ComicControllerDirectory.OnDirectoryListener() {
            @Override
            public void onItemClick(int i) {
                // currentChapter is set before loadChapter, so the retry inside loadChapter keeps
                // polling for this chapter.
                currentChapter = i;
                loadChapter(i);
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        controller.setOnComicControllerListener(new ComicController.onComicControllerListener() {
            //点击返回
            @Override
            public void onBackClick() {
                finish();
            }

            //打开设置
            @Override
            public void onSettingClick() {
                // Opening settings also sets controllerVisible to false, so the next page tap in
                // onPageClick only closes the settings panel.
                controllerVisible = false;
                controller.setVisibility(View.GONE);
                controller.startAnimation(hideControllerAnim);

                settingView.setVisibility(View.VISIBLE);
                settingView.startAnimation(showSettingAnim);
                settingShowing = true;
            }

            // 点击展开目录
            @Override
            public void onDirectoryClick() {
                drawer.openDrawer(Gravity.LEFT);
            }

            @Override
            public void onLastEpisodeClick() {
                previousChapter();
            }

            @Override
            public void onNextEpisodeClick() {
                nextChapter();
            }

            @Override
            public void onSeekBarChange(int pos) {
                if (readTurn) {
                    // Maps the 1-based seek position to a list index. With readTurn and 20 pages,
                    // position 1 gives min(19, 19) = 19, position 20 gives 0, and position 0 is
                    // clamped to 19. Without readTurn, position 1 gives 0 and position 0 is
                    // clamped to 0.
                    reader.setPosition(Math.min(reader.getDataList().size() - pos, reader.getDataList().size() - 1));
                } else {
                    reader.setPosition(Math.max(pos - 1, 0));
                }
            }
        });
        reader.setOnComicReaderListener(new ComicReader.onComicReaderListener() {
            // PageChanged
            @Override
            public void onPageChange(int pageIndex) {
                if (readTurn) {
                    // Inverse of the seek mapping. With 20 pages and readTurn, index 19 shows page
                    // 1 and index 0 shows page 20; otherwise index 0 shows page 1.
                    pageIndexView.setText((reader.getDataList().size() - pageIndex) + "");
                    controller.setProgress(reader.getDataList().size() - pageIndex);
                } else {
                    pageIndexView.setText((pageIndex + 1) + "");
                    controller.setProgress(pageIndex + 1);
                }
            }

            // 点击屏幕中央
            @Override
            public void onPageClick(int pageIndex) {
                // Taps cycle through three states: an open settings panel is closed first, then a
                // visible controller is hidden, and otherwise the controller is shown.
                if (settingShowing) {
                    //隐藏设置界面
                    settingView.setVisibility(View.GONE);
                    settingView.startAnimation(hideSettingAnim);
                    settingShowing = false;
                } else if (controllerVisible) {
                    //隐藏控制器
                    controllerVisible = false;
                    controller.setVisibility(View.GONE);
                    controller.startAnimation(hideControllerAnim);
                } else {
                    //展示控制器
                    controllerVisible = true;
                    controller.setVisibility(View.VISIBLE);
                    controller.startAnimation(showControllerAnim);
                }
            }

            // 滑向下一章
            @Override
            public void onScrollNext() {
                // With readTurn the image list is reversed, so the chapter moves for the two
                // scroll ends are swapped.
                if (readTurn) {
                    previousChapter();
                } else {
                    nextChapter();
                }
            }

            // 滑向上一张
            @Override
            public void onScrollLast() {
                if (readTurn) {
                    nextChapter();
                } else {
                    previousChapter();
                }
            }
        });
    }

    /**
     * 加载某章信息
     *
     * @param chapter 章Int
     */
    public final void fetchChapter(final int chapter) {
        // Unboxing here needs an entry for this index, and loadIntentData seeds one per chapter,
        // so chapter must lie within the list. A true flag means a request is in flight or has
        // already succeeded.
        if (loadingFlags.get(chapter))
            return;
        loadingFlags.put(chapter, true);
        ComicContent comicContent = chapterList.get(chapter);
        Integer belongId = comicContent.getBelongId();
        Integer episode = comicContent.getEpisode();

        // 获取用户信息
        Integer id = app.userId;
        String name = app.userName;
        // The MD5 key covers user id, name, belongId and episode but not the timestamp, which is
        // sent as a separate parameter.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String key = Md5Util.md5(
                "id" + id + "name" + name
                        + "belongId" + belongId + "episode" + episode
                , false, 32);
        // 拼接 API 地址
        String getComicContentUrl = UserParamsHelper.appendUserParams(ApiUrls.comicUrl
                + "?belongId=" + belongId + "&episode=" + episode
                + "&key=" + key + "&timeStamp=" + timeStamp);

        HttpClient.get(getComicContentUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the flag lets the next loadChapter retry or preloadAdjacent call
                // request this chapter again.
                loadingFlags.put(chapter, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any parse error, including missing data, Length, Name or Url fields, lands in
                // the catch below and clears the flag just as a network failure does.
                String responseData = response.body().string();
                try {
                    // 处理JSON
                    JSONObject jsonObject = new JSONObject(responseData).getJSONObject("data");
                    Integer length = jsonObject.getInt("Length");
                    String name = jsonObject.getString("Name");
                    String imgUrls = "";
                    // 拼接图片URL
                    JSONArray images = jsonObject.getJSONArray("Url");
                    for (int j = 0; j < images.length(); j++) {
                        // Each URL is followed by ';', so two images give "u1;u2;"; loadChapter
                        // and preloadImages split the string back apart.
                        imgUrls += images.getJSONObject(j).getString("ImgUrl") + ";";
                    }

                    // 将该章图片地址保存
                    imageUrlMap.put(chapter, imgUrls);
                    //保存标题信息
                    chapterInfoMap.put(chapter, length + ";" + name);

                    // 预加载首段图片
                    prefetchImages(chapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingFlags.put(chapter, false);
                }
            }
        });
    }

    /**
     * Requests the neighbouring chapters that have no URLs yet. Index 0 only looks forward and the
     * last index only looks back; a one-chapter list takes the first branch, where 0 + 1 < 1 is
     * false, so nothing is fetched.
     */
    public final void preloadAdjacent(int chapter) {
        if (chapter == 0) {
            // 首章
            if (chapter + 1 < chapterList.size() && imageUrlMap.get(chapter + 1) == null) {
                fetchChapter(chapter + 1);
            }
        } else if ((chapter + 1) == chapterList.size()) {
            // 尾章
            if (imageUrlMap.get(chapter - 1) == null) {
                fetchChapter(chapter - 1);
            }
        } else {
            // 正常情况
            if (imageUrlMap.get(chapter - 1) == null) {
                fetchChapter(chapter - 1);
            }
            if (imageUrlMap.get(chapter + 1) == null) {
                fetchChapter(chapter + 1);
            }
        }
    }

    public final void applyBrightness(int brightness) {
        Window localWindow = getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        // Maps the 0..255 panel value onto the window's 0..1 range; for example, 128 gives about
        // 0.502 and 255 gives 1.0.
        localLayoutParams.screenBrightness = brightness / 255.0F;
        localWindow.setAttributes(localLayoutParams);
    }

    /**
     * 预加载首段图片
     *
     * @param chapter 章Index
     */
    public final void prefetchImages(int chapter) {
        // Warms the image cache for the first three pages of a freshly fetched chapter.
        preloadImages(chapter, 3);
    }

    /**
     * 预先加载多张图片
     *
     * @param chapter 对应章节, int值
     * @param size    加载图片数量
     */
    public final void preloadImages(int chapter, int size) {
        // Called only after imageUrlMap has an entry for this chapter. The loop stops at the
        // smaller of size and the page count, so a two-page chapter preloads two images.
        String[] images = imageUrlMap.get(chapter).split(";");
        for (int i = 0; i < size && i < images.length; i++) {
            String url = images[i];
            DrawableTypeRequest<String> glideRequest =
                    Glide.with(ResourceComicActivity.this).load(url);
            glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            glideRequest.priority(Priority.NORMAL);
            // Loading into an original-size target with source disk caching fetches each image
            // without showing it, so the reader can later load it from the cache.
            glideRequest.into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
    }

    public final void loadIntentData() {
        // Position defaults to 0, so a missing extra opens the first chapter.
        chapterList = (List<ComicContent>) getIntent().getSerializableExtra("ChapterList");
        currentChapter = getIntent().getIntExtra("Position", 0);
        resourceBean = (ResourceBean) getIntent().getSerializableExtra("ResourceBean");
        // Missing extras end the activity here; onCreate checks isFinishing and onPause checks
        // these same fields, so neither uses them afterwards.
        if (chapterList == null || resourceBean == null) {
            Toast.makeText(this, "非法请求！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化loading标志
        for (int i = 0; i < chapterList.size(); i++) {
            // Every index gets a false flag, so the unboxing check in fetchChapter always finds an
            // entry.
            loadingFlags.put(i, false);
        }

        // 初始化控件
        loadingLayout = findViewById(R.id.activityResourceComicLoadingLayout);
        reader = findViewById(R.id.activityResourceComicReader);
        directory = findViewById(R.id.activityResourceComicDirectory);
        titleView = findViewById(R.id.activityResourceComicTitleTextView);
        pageIndexView = findViewById(R.id.activityResourceComicPageIndexView);
        pageCountView = findViewById(R.id.activityResourceComicPageCountView);
        timeView = findViewById(R.id.activityResourceComicTimeView);
        batteryView = findViewById(R.id.activityResourceComicBatteryView);
        controller = findViewById(R.id.activityResourceComicController);
        drawer = findViewById(R.id.activityResourceComicDrawer);
        settingView = findViewById(R.id.activityResourceComicSetting);
        darkMaskView = findViewById(R.id.activityResourceComicDarkMask);

        // 设置默认阅读风格为水平
        reader.setReaderType(0);

        // 获取 Animation 对象
        showControllerAnim = AnimationUtils.loadAnimation(this, R.anim.top_controller_bottom_show);
        hideControllerAnim = AnimationUtils.loadAnimation(this, R.anim.top_controller_bottom_hide);
        showSettingAnim = AnimationUtils.loadAnimation(this, R.anim.setting_view_show);
        hideSettingAnim = AnimationUtils.loadAnimation(this, R.anim.setting_view_hide);

        // 设置目录数据
        directory.setResourceBean(resourceBean);
        directory.setCurrentPosition(currentChapter);
        // Once the directory is set up, the clock ticker starts: it fills in time and battery at
        // once and then every 3000 ms. The later read-ticker start also ticks at once, so
        // readSeconds is already 1 before any 90 s have passed.
        directory.setComicContentBeanList(chapterList);

        // 开始运行电池电量、时间进行刷新
        clockHandler.post(clockTicker);

        // 获取用户设置信息
        if ((app.preferences.getInt("ReaderType", 0)) == 0) {
            // 水平阅读
            reader.setReaderType(0);
            settingView.setReaderType(0);
        } else {
            // 垂直阅读
            reader.setReaderType(1);
            settingView.setReaderType(1);
        }
        // 屏幕亮度
        settingView.setScreenBrightness(getScreenBrightness() < 0
                ? Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255)
                : (int) (getScreenBrightness() * 255));
        // 夜间模式
        if (app.preferences.getBoolean("DarkMode", false)) {
            darkMaskView.setVisibility(View.VISIBLE);
            settingView.setDarkMode(true);
        } else {
            darkMaskView.setVisibility(View.GONE);
            settingView.setDarkMode(false);
        }
        // 音量键翻页
        if (app.preferences.getBoolean("Voice", true)) {
            // Volume-key paging and image caching default to on when never saved; dark mode and
            // reversed order default to off.
            settingView.setVoiceTurn(true);
            voiceTurn = true;
        } else {
            settingView.setVoiceTurn(false);
            voiceTurn = false;
        }
        // 缓存图片
        if (app.preferences.getBoolean("Cache", true)) {
            settingView.setImageCache(true);
            reader.setCacheImage(true);
        } else {
            settingView.setImageCache(false);
            reader.setCacheImage(false);
        }
        // 阅读顺序
        if (app.preferences.getBoolean("ReadTurn", false)) {
            // readTurn is only restored here; it shapes the image order when loadChapter runs in
            // onCreate after this method returns.
            readTurn = true;
            settingView.setReadTurn(true);
            reader.setReadTurn(true);
        } else {
            readTurn = false;
            settingView.setReadTurn(false);
            reader.setReadTurn(false);
        }

        // 开始运行阅读时长计时器
        readTimeHandler.post(readTimeTicker);
    }
}
