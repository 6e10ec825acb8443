/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media.player), which is not served here: a plain
 * stand-in that hands playback on to android.media.MediaPlayer, with only the members the app calls.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays through android.media.MediaPlayer. Like ijkplayer it may be asked for its position,
 * duration, start or pause in any state: before it is prepared or after release these do
 * nothing and the times are 0. The "ijkhttphook:" protocol prefix is dropped from the source.
 * The playback speed is kept and applied while playing.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final String HTTP_HOOK = "ijkhttphook:";

    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Long> options = new HashMap<>();
    private String dataSource;
    private boolean prepared, released;
    private float speed = 1.0F;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return infoListener != null && infoListener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    /** There are no native libraries to load: MediaPlayer is part of the platform. */
    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    /** Native profiling is not available without the native libraries. */
    public static void native_profileBegin(String libName) {
    }

    /**
     * Options are only recorded in this map under keys such as "4:name" and never reach
     * MediaPlayer, unlike ijkplayer, which hands each option to its native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (released) {
            return;
        }
        try {
            player.setDisplay(holder != null && holder.getSurface() != null && holder.getSurface().isValid() ? holder : null);
        } catch (RuntimeException ignored) {
            // MediaPlayer refuses a surface that is not there yet; surfaceCreated hands it on again.
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path.startsWith(HTTP_HOOK)) {
            path = path.substring(HTTP_HOOK.length());
        }
        dataSource = path;
        player.setDataSource(path);
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        if (!released) {
            player.prepareAsync();
        }
    }

    @Override
    public void start() {
        if (prepared && !released) {
            player.start();
            applySpeed();
        }
    }

    @Override
    public void pause() {
        if (prepared && !released && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void release() {
        if (!released) {
            released = true;
            prepared = false;
            player.release();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && !released && player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        if (prepared && !released) {
            player.seekTo((int) msec);
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared && !released ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return prepared && !released ? player.getDuration() : 0;
    }

    /** MediaPlayer does not report the network speed. */
    public long getTcpSpeed() {
        return 0;
    }

    /**
     * The argument is ignored and the last speed given to setSpeed is returned, 1.0 before any
     * call, unlike ijkplayer, which reads the rate from its native player and returns the argument
     * when it has none.
     */
    public float getSpeed(float defaultSpeed) {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        } catch (RuntimeException ignored) {
            // Sources that cannot change speed play on at normal speed.
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }
}
