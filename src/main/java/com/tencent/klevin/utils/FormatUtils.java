package com.tencent.klevin.utils;

import java.util.Locale;

public class FormatUtils {

    /**
     * 百分比, 如 "35%"; 总量未知时为 "0%"
     */
    public static String formatPercent(long current, long total) {
        if (total <= 0 || current <= 0) {
            return "0%";
        }
        return Math.min(100, current * 100 / total) + "%";
    }

    /**
     * 大小, 不足 1MB 以 KB 计 (如 "0KB", "512KB"), 否则 "1.5MB", "2.1GB"
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) {
            return Math.max(0, bytes / 1024) + "KB";
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1fMB", bytes / (1024f * 1024));
        }
        return String.format(Locale.CHINA, "%.1fGB", bytes / (1024f * 1024 * 1024));
    }
}
