/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media.player), which is not served here: a plain
 * stand-in that hands playback on to android.media.MediaPlayer, with only the members the app calls.
 */
package tv.danmaku.ijk.media.player;

/** Loads ijkplayer's native libraries. */
public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
