/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

    /** What a DanmakuView tells its owner. */
    public interface Callback {
        void prepared();

        void updateTimer(DanmakuTimer timer);

        void danmakuShown(BaseDanmaku danmaku);

        void drawingFinished();
    }
}
