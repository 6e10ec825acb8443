/*
 * Inflates the comic reader's control overlay and passes taps on its back, previous/next episode,
 * directory and settings controls, and the end of a seek-bar drag, to one listener. Every
 * forwarded event needs both a registered listener and this view being VISIBLE, so hiding the
 * overlay silences it without unregistering anything. The host pushes state in through
 * setProgressMax, setProgress and setTitle, and setProgress also mirrors the number into the page
 * text view. The isController and isReadTurn flags are only stored and returned in this class.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatro.cain.R;

/**
 * 漫画阅读器UI控制器
 * 包含：返回键、进度条、上一章、下一章、章节目录、设置
 */

public class ComicController extends RelativeLayout {

    /**
     * Context given to every constructor; initView gets its LayoutInflater from it, so it has to
     * be assigned before initView runs.
     */
    public Context mContext;
    public ImageView view_comic_reader_controller_image_back;
    public TextView view_comic_reader_controller_text_view_episode_name;
    public SeekBar view_comic_reader_controller_seek_bar;
    public TextView view_comic_reader_controller_text_view_page_now;
    public TextView view_comic_reader_controller_text_view_last_episode;
    public TextView view_comic_reader_controller_text_view_next_episode;
    public TextView view_comic_reader_controller_text_view_directory;
    public TextView view_comic_reader_controller_text_view_next_setting;

    /**
     * Plain flags behind getters and setters; nothing in this class reads them to change its
     * behaviour.
     */
    public boolean isController = false;
    public boolean isReadTurn = false;
    /**
     * Copy of the last value passed to setProgress; getProgress returns this field instead of
     * asking the seek bar, so a user drag does not change it.
     */
    public int Progress = 0;
    /**
     * Last value passed to setProgressMax, which also becomes the seek bar's max.
     */
    public int ProgressMax = 0;

    /**
     * Single listener, null until set; each handler below checks for null before calling it.
     */
    public onComicControllerListener onComicControllerListener;

    /**
     * Each of the four constructors matches a View constructor, stores the context first and then
     * calls initView.
     */
    public ComicController(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public ComicController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public ComicController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public ComicController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflating with attachToRoot true makes the layout's children part of this view, so the
        // findViewById calls below can only find them after this line.
        LayoutInflater.from(mContext).inflate(R.layout.layout_comic_controller, this, true);
        view_comic_reader_controller_image_back = findViewById(R.id.view_comic_reader_controller_image_back);
        view_comic_reader_controller_text_view_episode_name = findViewById(R.id.view_comic_reader_controller_text_view_episode_name);
        view_comic_reader_controller_seek_bar = findViewById(R.id.view_comic_reader_controller_seek_bar);
        view_comic_reader_controller_text_view_page_now = findViewById(R.id.view_comic_reader_controller_text_view_page_now);
        view_comic_reader_controller_text_view_last_episode = findViewById(R.id.view_comic_reader_controller_text_view_last_episode);
        view_comic_reader_controller_text_view_next_episode = findViewById(R.id.view_comic_reader_controller_text_view_next_episode);
        view_comic_reader_controller_text_view_directory = findViewById(R.id.view_comic_reader_controller_text_view_directory);
        view_comic_reader_controller_text_view_next_setting = findViewById(R.id.view_comic_reader_controller_text_view_next_setting);
        // Listeners are wired after every view is looked up, because onClick dereferences each of
        // those fields.
        onClick();
    }

    private void onClick() {
        view_comic_reader_controller_image_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks this view's own visibility, so taps are dropped while the overlay is
                // INVISIBLE or GONE.
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    onComicControllerListener.onBackClick();
                }
            }
        });

        view_comic_reader_controller_text_view_next_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    onComicControllerListener.onSettingClick();
                }
            }
        });
        view_comic_reader_controller_text_view_last_episode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    onComicControllerListener.onLastEpisodeClick();
                }
            }
        });
        view_comic_reader_controller_text_view_next_episode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    onComicControllerListener.onNextEpisodeClick();
                }
            }
        });
        view_comic_reader_controller_text_view_directory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    onComicControllerListener.onDirectoryClick();
                }
            }
        });
        // Only the release of a drag is reported: dragging from 3 to 12 gives one
        // onSeekBarChange(12) rather than one call per step.
        view_comic_reader_controller_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onComicControllerListener != null && getVisibility() == VISIBLE) {
                    // The position is read at release; the stored Progress field is not touched,
                    // so the host must call setProgress for getProgress to match the bar.
                    onComicControllerListener.onSeekBarChange(seekBar.getProgress());
                }
            }
        });
    }

    public boolean isReadTurn() {
        return isReadTurn;
    }

    public void setReadTurn(boolean readTurn) {
        isReadTurn = readTurn;
    }

    public boolean isController() {
        return isController;
    }

    public void setController(boolean controller) {
        isController = controller;
    }

    /**
     * Moves the bar, updates the page text and stores the value; nothing is sent to the listener
     * from here.
     */
    public void setProgress(int progress) {
        Progress = progress;
        view_comic_reader_controller_seek_bar.setProgress(progress);
        // Appending an empty string turns the int into decimal text, showing the same number as
        // the bar position, so position 0 reads "0".
        view_comic_reader_controller_text_view_page_now.setText(progress + "");
    }

    /**
     * 获取进度条进度
     */
    public int getProgress() {
        return Progress;
    }

    /**
     * Sets the bar's upper bound; setting it before setProgress keeps a larger progress value from
     * being limited by the old max.
     */
    public void setProgressMax(int max) {
        ProgressMax = max;
        view_comic_reader_controller_seek_bar.setMax(ProgressMax);
    }

    public onComicControllerListener getOnComicControllerListener() {
        return onComicControllerListener;
    }

    public void setOnComicControllerListener(onComicControllerListener onComicControllerListener) {
        this.onComicControllerListener = onComicControllerListener;
    }

    /**
     * Writes the episode name; getTitle reads the same text view back, so the two round-trip.
     */
    public void setTitle(String title) {
        view_comic_reader_controller_text_view_episode_name.setText(title);
    }

    public String getTitle() {
        return view_comic_reader_controller_text_view_episode_name.getText().toString();
    }

    /**
     * 漫画阅读器UI控制监听
     */
    public interface onComicControllerListener {
        //返回键点击事件
        void onBackClick();

        //上一话点击事件
        void onLastEpisodeClick();

        //下一话点击事件
        void onNextEpisodeClick();

        //目录点击事件
        void onDirectoryClick();

        //设置点击事件
        void onSettingClick();

        //进度条拖动事件
        void onSeekBarChange(int progress);
    }
}
