/*
 * Reads the screen's pixel size and its orientation from the context's resources.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与方向
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These pixel sizes come from the current metrics, so width and height swap when the
        // device rotates.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * @return 屏幕方向：1 竖屏，2 横屏（Configuration.ORIENTATION_*）
     */
    public static int getRotation(Context context) {
        // Configuration.ORIENTATION_UNDEFINED (0) can also be returned.
        return context.getResources().getConfiguration().orientation;
    }
}
