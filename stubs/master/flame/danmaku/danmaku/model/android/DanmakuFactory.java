/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Makes danmakus of the known types (scroll, top, bottom); null for any other type. */
public class DanmakuFactory {

    public BaseDanmaku createDanmaku(int type) {
        // Left-to-right and special types give null, unlike the library.
        if (type == BaseDanmaku.TYPE_SCROLL_RL || type == BaseDanmaku.TYPE_FIX_TOP || type == BaseDanmaku.TYPE_FIX_BOTTOM) {
            return new BaseDanmaku(type);
        }
        return null;
    }
}
