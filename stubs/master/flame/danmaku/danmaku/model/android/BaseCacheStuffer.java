/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Draws a danmaku's text on a canvas. */
public abstract class BaseCacheStuffer {

    /** Told before a danmaku is drawn and when its drawing is let go. */
    public static abstract class Proxy {
        public abstract void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

        public abstract void releaseResource(BaseDanmaku danmaku);
    }

    public Proxy mProxy;

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    /** Draws one danmaku with its top left corner at (left, top). */
    public abstract void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint);
}
