/*
 * Keeps one static, app-wide list of activities, so they can be registered, unregistered and all
 * finished at once.
 */
package app.util;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动栈，用于管理活动
 */

public class ActivityStack {

    /**
     * Public and unsynchronized; an activity added twice stays listed until removed twice, since
     * remove drops only the first match.
     */
    public static List<AppCompatActivity> activities = new ArrayList<>();

    /**
     * 添加至活动列表
     */
    public static void add(AppCompatActivity activity) {
        activities.add(activity);
    }

    /**
     * 移除
     */
    public static void remove(AppCompatActivity activity) {
        activities.remove(activity);
    }

    /**
     * 结束所有活动
     */
    public static void finishAll() {
        for (AppCompatActivity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after the loop rather than during it, because removing inside the for-each would
        // throw ConcurrentModificationException.
        activities.clear();
    }
}
