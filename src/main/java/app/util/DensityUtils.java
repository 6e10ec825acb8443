/*
 * Converts dp to pixels with the display density, and computes the home header height from the
 * screen width and the system status bar height.
 */
package app.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, int dp) {
        return dp2px(context, dp);
    }

    /**
     * 首页头图高度：屏幕宽度的 9/16 加状态栏高度
     */
    public static int getHeaderHeight(Context context) {
        int statusBar = 0;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) statusBar = context.getResources().getDimensionPixelSize(id);
        // Integer math truncates: a 1080 px wide screen gives 1080*9/16 = 607, to which the status
        // bar height is added. If the system dimen is not found, nothing is added.
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 16 + statusBar;
    }
}
