/*
 * Plays the address passed in the "Url" extra in an IjkVideoView fitted to its parent, with a
 * visible black status bar, and stops playback when the screen is destroyed.
 */
package com.dortatro.cain.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.dou361.ijkplayer.widget.IRenderView;
import com.dou361.ijkplayer.widget.IjkVideoView;
import com.dortatro.cain.R;

// 自定义配置播放器界面
public class VideoActivity extends BaseActivity {
    public IjkVideoView videoView; // 视频视图

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        getWindow().setStatusBarColor(Color.BLACK);

        Intent intent = getIntent();
        // A missing "Url" extra gives null, and Uri.parse then throws.
        String url = intent.getStringExtra("Url");
        videoView = findViewById(R.id.videoView_v);
        videoView.setAspectRatio(IRenderView.AR_ASPECT_FIT_PARENT);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the superclass tears the activity down.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
