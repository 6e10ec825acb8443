/*
 * Turns raw numbers into display strings: a byte count into a B, KB, MB or GB label, and
 * milliseconds into an HH:mm:ss clock.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FormatUtils {

    /**
     * 格式化打印文件大小
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        String fileSizeString = "";
        // The integer-division tests pick the largest unit worth at least one. For example, 1536
        // fails the GB and MB tests, passes 1536/1024 = 1, and prints "1.50KB"; counts under 1024,
        // including negatives, print as plain bytes.
        if (size / (1024 * 1024 * 1024) >= 1) {
            fileSizeString = df.format((float) size / (1024 * 1024 * 1024)) + "GB";
        } else if (size / (1024 * 1024) >= 1) {
            fileSizeString = df.format((float) size / (1024 * 1024)) + "MB";
        } else if (size / 1024 >= 1) {
            fileSizeString = df.format((float) size / 1024) + "KB";
        } else {
            fileSizeString = size + "B";
        }
        return fileSizeString;
    }


    /**
     * 格式化打印时间
     */
    public static String formatTime(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // GMT makes the epoch read 00:00:00, so millis act as an elapsed time: 3723000 prints
        // 01:02:03. Durations of 24 hours or more wrap, since no day count is printed.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
