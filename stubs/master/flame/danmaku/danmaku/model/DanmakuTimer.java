/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model;

/** The danmaku clock in milliseconds. */
public class DanmakuTimer {

    public long currMillisecond;

    /** Moves the clock to curr and returns how far it moved. */
    public long update(long curr) {
        long delta = curr - currMillisecond;
        currMillisecond = curr;
        return delta;
    }
}
