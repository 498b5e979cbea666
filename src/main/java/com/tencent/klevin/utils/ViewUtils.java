package com.tencent.klevin.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.View;

public class ViewUtils {

    /**
     * Whether the view is shown with at least minRatio percent of its area on screen; rect receives the
     * visible part. With checkScreenOn the screen must be on as well.
     */
    public static boolean isVisible(Context context, View view, Rect rect, int minRatio, boolean checkScreenOn) {
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        if (checkScreenOn) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isInteractive()) {
                return false;
            }
        }
        if (!view.getGlobalVisibleRect(rect)) {
            return false;
        }
        long visibleArea = (long) rect.width() * rect.height();
        long area = (long) view.getWidth() * view.getHeight();
        return visibleArea * 100 >= area * minRatio;
    }
}
