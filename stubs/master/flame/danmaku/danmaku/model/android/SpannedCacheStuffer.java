/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku, 0.9.25), which is not served here: a
 * plain stand-in with only the members the app calls.
 */
package master.flame.danmaku.danmaku.model.android;

/** The text stuffer that the app subclasses for its own styles. */
public class SpannedCacheStuffer extends SimpleTextCacheStuffer {
}
