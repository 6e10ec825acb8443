/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Draws the text, and the border when the danmaku has a border colour. */
public class SimpleTextCacheStuffer extends BaseCacheStuffer {

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        if (mProxy != null) {
            mProxy.prepareDrawing(danmaku, false);
        }
        // The text is drawn as one line, while the library splits it on line breaks and draws each
        // line in turn.
        String text = String.valueOf(danmaku.text);
        drawText(danmaku, text, canvas, left + danmaku.padding, top + danmaku.padding, paint, false);
        if (danmaku.borderColor != 0) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(danmaku.borderColor);
            canvas.drawRect(left, top, left + paint.measureText(text) + 2 * danmaku.padding,
                    top + paint.getFontSpacing() + 2 * danmaku.padding, border);
        }
    }

    /** Draws one line of text with its top at top. */
    protected void drawText(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, TextPaint paint, boolean fromWorkerThread) {
        canvas.drawText(lineText, left, top - paint.ascent(), paint);
    }
}
