/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model;

/** One danmaku: its text, style, colours and time. */
public class BaseDanmaku {

    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    /** How long a danmaku stays on screen at scroll speed factor 1. */
    public static final long DURATION = 3800;

    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize = -1;
    public int borderColor;
    public int padding;
    public byte priority;
    public int userId;
    private final int type;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
