/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Keeps its danmakus and a clock; once prepared and started it redraws every frame, asking the
 * callback for the time, and draws the danmakus visible at that time through the context's
 * cache stuffer: scroll danmakus right to left on their lines, top and bottom ones centred.
 */
public class DanmakuView extends View {

    /**
     * Frames are driven every 16 ms from the main looper, while the library draws from its own
     * handler thread.
     */
    private static final long FRAME = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer timer = new DanmakuTimer();
    private final Set<BaseDanmaku> shown = new HashSet<>();
    private Danmakus danmakus = new Danmakus();
    private DanmakuContext context;
    private DrawHandler.Callback callback;
    private boolean prepared, started, paused, drawingCache;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.updateTimer(timer);
            } else {
                timer.update(timer.currMillisecond + FRAME);
            }
            invalidate();
            handler.postDelayed(this, FRAME);
        }
    };

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        context = config;
        danmakus = new Danmakus();
        IDanmakus parsed = parser.getDanmakus();
        if (parsed != null) {
            for (BaseDanmaku danmaku : parsed.getCollection()) {
                danmakus.addItem(danmaku);
            }
        }
        prepared = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared && callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    /**
     * The flag is only stored and no drawing cache is used, unlike the library.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCache = enable;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        started = true;
        paused = false;
        loop();
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(frame);
    }

    public void resume() {
        paused = false;
        loop();
    }

    public void seekTo(Long ms) {
        timer.update(ms);
        shown.clear();
        invalidate();
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        danmakus.addItem(danmaku);
        invalidate();
    }

    public void release() {
        handler.removeCallbacks(frame);
        prepared = false;
        started = false;
        danmakus = new Danmakus();
        shown.clear();
    }

    /** The danmakus on screen at the clock's time, in the order they were added. */
    public IDanmakus getCurrentVisibleDanmakus() {
        Danmakus visible = new Danmakus();
        long now = timer.currMillisecond;
        for (BaseDanmaku danmaku : danmakus.getCollection()) {
            if (danmaku.getTime() <= now && now < danmaku.getTime() + duration(danmaku)) {
                visible.addItem(danmaku);
            }
        }
        return visible;
    }

    private void loop() {
        handler.removeCallbacks(frame);
        if (prepared && started && !paused) {
            handler.post(frame);
        }
    }

    private long duration(BaseDanmaku danmaku) {
        if (danmaku.getType() == BaseDanmaku.TYPE_SCROLL_RL && context != null) {
            return (long) (BaseDanmaku.DURATION * context.scrollSpeedFactor);
        }
        return BaseDanmaku.DURATION;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prepared || context == null) {
            return;
        }
        Integer maxLines = context.maximumLines.get(BaseDanmaku.TYPE_SCROLL_RL);
        int scroll = 0, top = 0, bottom = 0;
        for (BaseDanmaku danmaku : getCurrentVisibleDanmakus().getCollection()) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize((danmaku.textSize > 0 ? danmaku.textSize : 25) * context.scaleTextSize);
            paint.setColor(danmaku.textColor);
            if (danmaku.textShadowColor != 0) {
                // The style is never checked here. The first style value, if any, only sets a
                // shadow radius, while in the library DANMAKU_STYLE_STROKEN draws an outline of
                // that width in the shadow colour.
                float radius = context.danmakuStyleValues.length > 0 ? context.danmakuStyleValues[0] : 1.0F;
                paint.setShadowLayer(radius, 0, 0, danmaku.textShadowColor);
            }
            String text = String.valueOf(danmaku.text);
            float width = paint.measureText(text) + 2 * danmaku.padding;
            float height = paint.getFontSpacing() + 2 * danmaku.padding;
            float x, y;
            if (danmaku.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
                float passed = (timer.currMillisecond - danmaku.getTime()) / (float) duration(danmaku);
                x = getWidth() - passed * (getWidth() + width);
                // Each visible scroll danmaku takes the next line by its index, wrapping at the
                // maximum, so danmakus can overlap. The library instead looks for a line where the
                // danmaku does not collide.
                y = (maxLines != null && maxLines > 0 ? scroll % maxLines : scroll) * height;
                scroll++;
            } else if (danmaku.getType() == BaseDanmaku.TYPE_FIX_TOP) {
                x = (getWidth() - width) / 2;
                y = top++ * height;
            } else {
                x = (getWidth() - width) / 2;
                y = getHeight() - ++bottom * height;
            }
            context.cacheStuffer.drawDanmaku(danmaku, canvas, x, y, paint);
            if (shown.add(danmaku) && callback != null) {
                callback.danmakuShown(danmaku);
            }
        }
    }
}
