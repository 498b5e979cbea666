/*
 * Formats times for display as Chinese text: a 24-hour clock time in the default time zone, and a
 * duration split into hours, minutes and seconds.
 */
package com.tencent.klevin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 时间点, 如 "14:05"
     */
    public static String formatDate(long timeMillis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timeMillis));
    }

    /**
     * 时长, 如 "1小时2分3秒", "5分10秒", "8秒"
     */
    public static String formatDuration(int seconds) {
        // For 3723 this gives 1, 2, 3, so "1小时2分3秒". Middle zeros stay: 3600 gives "1小时0分0秒".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分" + secs + "秒";
        }
        if (minutes > 0) {
            return minutes + "分" + secs + "秒";
        }
        return secs + "秒";
    }
}
