/*
 * The comic reader's settings panel: reading direction, page-turn, brightness, dark mode, voice
 * page-turn and image cache, each reported to an OnComicControllerSettingClick listener. View
 * listeners report user changes only while a listener is set and the panel is VISIBLE. The
 * check-box setters tick the box and then call the listener themselves whatever the visibility.
 * Reading direction is shown by swapping the backgrounds and text colours of two text views, both
 * on taps and in setReaderType. Brightness lives only in the seek bar, which getScreenBrightness
 * reads directly.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatro.cain.R;

/**
 * 漫画阅读器-设置视图
 * 包含：阅读方向，阅读翻页，屏幕亮度，暗黑模式，声音翻页，图片缓存
 */

public class ComicControllerSetting extends LinearLayout {
    /**
     * Context from the constructor; initView uses it to inflate the layout, so it is assigned
     * first.
     */
    public Context mContext;

    public TextView view_comic_reader_controller_setting_text_view_horizontal;
    public TextView view_comic_reader_controller_setting_text_view_vertical;
    public CheckBox view_comic_reader_controller_setting_check_box_read_turn;
    public SeekBar view_comic_reader_controller_setting_seek_bar_screen_light;
    public CheckBox view_comic_reader_controller_setting_check_box_dark_mode;
    public CheckBox view_comic_reader_controller_setting_check_box_voice_turn;
    public CheckBox view_comic_reader_controller_setting_check_box_cache_image;

    /**
     * Matches the highlighted button: 0 for horizontal, 1 for vertical. Only setReaderType writes
     * it; taps on the two buttons leave it unchanged.
     */
    public int readerType = 0;

    /**
     * Settings listener, null until set; every view listener and setter checks for null first.
     */
    public OnComicControllerSettingClick onComicControllerSettingClick;

    public ComicControllerSetting(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public ComicControllerSetting(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public ComicControllerSetting(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public ComicControllerSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initView();
    }

    private void initView() {
        // Attaches the inflated layout so the lookups below find its children.
        LayoutInflater.from(mContext).inflate(R.layout.layout_comic_controller_setting, this, true);
        view_comic_reader_controller_setting_text_view_horizontal = findViewById(R.id.view_comic_reader_controller_setting_text_view_horizontal);
        view_comic_reader_controller_setting_text_view_vertical = findViewById(R.id.view_comic_reader_controller_setting_text_view_vertical);
        view_comic_reader_controller_setting_check_box_read_turn = findViewById(R.id.view_comic_reader_controller_setting_check_box_read_turn);
        view_comic_reader_controller_setting_seek_bar_screen_light = findViewById(R.id.view_comic_reader_controller_setting_seek_bar_screen_light);
        view_comic_reader_controller_setting_check_box_dark_mode = findViewById(R.id.view_comic_reader_controller_setting_check_box_dark_mode);
        view_comic_reader_controller_setting_check_box_voice_turn = findViewById(R.id.view_comic_reader_controller_setting_check_box_voice_turn);
        view_comic_reader_controller_setting_check_box_cache_image = findViewById(R.id.view_comic_reader_controller_setting_check_box_cache_image);
        // Listeners are wired only after all views are looked up, since each one is dereferenced
        // there.
        onClick();
    }

    private void onClick() {
        //点击阅读翻页
        view_comic_reader_controller_setting_check_box_read_turn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onCheckedChanged also fires when setChecked is called from code, as long as the
                // checked state really changes, so the setters further down can reach this path.
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    onComicControllerSettingClick.onReadTurn(b);
                }
            }
        });
        //点击图像缓存
        view_comic_reader_controller_setting_check_box_cache_image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    onComicControllerSettingClick.onCacheImageChange(b);
                }
            }
        });
        //点击语音翻页
        view_comic_reader_controller_setting_check_box_voice_turn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    onComicControllerSettingClick.onVoiceTurnChange(b);
                }
            }
        });
        //点击暗黑模式
        view_comic_reader_controller_setting_check_box_dark_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    onComicControllerSettingClick.onDarkModeChange(b);
                }
            }
        });
        //点击横向阅读
        view_comic_reader_controller_setting_text_view_horizontal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    // The chosen direction gets a white background with black text and the other
                    // gets black with white text; this restyle sits inside the listener and
                    // visibility check, so with no listener a tap changes nothing on screen.
                    view_comic_reader_controller_setting_text_view_horizontal.setBackgroundResource(R.drawable.background_white);
                    view_comic_reader_controller_setting_text_view_vertical.setBackgroundResource(R.drawable.background_black);
                    view_comic_reader_controller_setting_text_view_horizontal.setTextColor(0xFF000000);
                    view_comic_reader_controller_setting_text_view_vertical.setTextColor(0xFFFFFFFF);
                    // The readerType field is not updated here, so getReaderType keeps returning
                    // the earlier value until setReaderType is called.
                    onComicControllerSettingClick.onReaderTypeClick(0);
                }
            }
        });
        //点击竖向阅读
        view_comic_reader_controller_setting_text_view_vertical.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    // Mirror of the horizontal case with the two buttons' styles swapped, then
                    // reports 1.
                    view_comic_reader_controller_setting_text_view_horizontal.setBackgroundResource(R.drawable.background_black);
                    view_comic_reader_controller_setting_text_view_vertical.setBackgroundResource(R.drawable.background_white);
                    view_comic_reader_controller_setting_text_view_horizontal.setTextColor(0xFFFFFFFF);
                    view_comic_reader_controller_setting_text_view_vertical.setTextColor(0xFF000000);
                    onComicControllerSettingClick.onReaderTypeClick(1);
                }
            }
        });
        //亮度调节
        view_comic_reader_controller_setting_seek_bar_screen_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (onComicControllerSettingClick != null && getVisibility() == VISIBLE) {
                    // Fires on every step of a drag and also when setProgress changes the value
                    // from code, so setScreenBrightness reaches the listener while the panel is
                    // visible.
                    onComicControllerSettingClick.onScreenLightChange(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * 获取亮度
     */
    public int getScreenBrightness() {
        // The seek bar is the only place the brightness is kept; its range comes from the bar's
        // max in the layout.
        return view_comic_reader_controller_setting_seek_bar_screen_light.getProgress();
    }

    /**
     * 设置亮度
     */
    public void setScreenBrightness(int screenBrightness) {
        // When the panel is visible and the value changes, the seek bar listener passes the new
        // value on as onScreenLightChange.
        view_comic_reader_controller_setting_seek_bar_screen_light.setProgress(screenBrightness);
    }

    /**
     * 获取阅读类型
     */
    public int getReaderType() {
        return readerType;
    }

    /**
     * 设置阅读类型
     */
    public void setReaderType(int readerType) {
        // The value is stored before restyling, so getReaderType returns it even if no case
        // matches.
        this.readerType = readerType;
        // Only 0 and 1 restyle the buttons; any other value is stored but leaves the buttons as
        // they were, and unlike a tap no listener is called.
        switch (readerType) {
            case 0:
                view_comic_reader_controller_setting_text_view_horizontal.setBackgroundResource(R.drawable.background_white);
                view_comic_reader_controller_setting_text_view_vertical.setBackgroundResource(R.drawable.background_black);
                view_comic_reader_controller_setting_text_view_horizontal.setTextColor(0xFF000000);
                view_comic_reader_controller_setting_text_view_vertical.setTextColor(0xFFFFFFFF);
                break;
            case 1:
                view_comic_reader_controller_setting_text_view_horizontal.setBackgroundResource(R.drawable.background_black);
                view_comic_reader_controller_setting_text_view_vertical.setBackgroundResource(R.drawable.background_white);
                view_comic_reader_controller_setting_text_view_horizontal.setTextColor(0xFFFFFFFF);
                view_comic_reader_controller_setting_text_view_vertical.setTextColor(0xFF000000);
                break;
        }
    }

    /**
     * 获取阅读翻页
     */
    public boolean getReadTurn() {
        // Reads the box directly, so it reflects both taps and setReadTurn.
        return view_comic_reader_controller_setting_check_box_read_turn.isChecked();
    }

    /**
     * 设置阅读翻页
     */
    public void setReadTurn(boolean readTurn) {
        // If the panel is visible and the state changes, the box listener already calls onReadTurn
        // and the next lines call it again with the same value; if hidden or unchanged the
        // listener hears it once.
        view_comic_reader_controller_setting_check_box_read_turn.setChecked(readTurn);
        // The direct call makes the listener hear the value even while the panel is hidden, which
        // the box listener alone would drop.
        if (onComicControllerSettingClick != null) {
            onComicControllerSettingClick.onReadTurn(readTurn);
        }
    }

    /**
     * 设置暗黑模式
     */
    public void setDarkMode(boolean open) {
        // Same pattern as setReadTurn: tick the box, then report the value directly, so a visible
        // panel with a real change reports it twice.
        view_comic_reader_controller_setting_check_box_dark_mode.setChecked(open);
        if (onComicControllerSettingClick != null) {
            onComicControllerSettingClick.onDarkModeChange(open);
        }
    }

    /**
     * 设置图片缓存
     */
    public void setImageCache(boolean open) {
        // Ticks the cache box and reports the value directly, following the same pattern as
        // setReadTurn.
        view_comic_reader_controller_setting_check_box_cache_image.setChecked(open);
        if (onComicControllerSettingClick != null) {
            onComicControllerSettingClick.onCacheImageChange(open);
        }
    }

    /**
     * 设置声音翻页
     */
    public void setVoiceTurn(boolean open) {
        // Ticks the voice page-turn box and reports the value directly, following the same pattern
        // as setReadTurn.
        view_comic_reader_controller_setting_check_box_voice_turn.setChecked(open);
        if (onComicControllerSettingClick != null) {
            onComicControllerSettingClick.onVoiceTurnChange(open);
        }
    }

    /**
     * 获取设置监听
     */
    public OnComicControllerSettingClick getOnComicControllerSettingClick() {
        return onComicControllerSettingClick;
    }

    /**
     * 设置监听
     */
    public void setOnComicControllerSettingClick(OnComicControllerSettingClick onComicControllerSettingClick) {
        // Set this before calling the setters above, or the values they apply are not reported.
        this.onComicControllerSettingClick = onComicControllerSettingClick;
    }

    /**
     * 漫画设置修改监听器
     */
    public interface OnComicControllerSettingClick {
        /**
         * Receives 0 after a tap on the horizontal button and 1 after a tap on the vertical one.
         */
        void onReaderTypeClick(int readerType);//更改阅读模式

        void onReadTurn(boolean readTurn);//更改阅读翻页

        /**
         * Receives the brightness seek bar's raw progress, within the bar's own range.
         */
        void onScreenLightChange(int ScreenLight);//调整亮度

        void onDarkModeChange(boolean open);//打开暗黑模式

        void onVoiceTurnChange(boolean open);//打开声音翻页

        void onCacheImageChange(boolean open);//打开图像缓存
    }
}
