/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model;

import java.util.List;

/** A collection of danmakus. */
public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    int size();

    List<BaseDanmaku> getCollection();
}
