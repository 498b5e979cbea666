package com.tencent.klevin.ads.widget.video;

import android.view.MotionEvent;

/**
 * Window, visibility and touch events of an ad's media view.
 */
public interface ViewStatusListener {
    void onAttachedToWindow();

    void onDetachedFromWindow();

    void onWindowFocusChanged(boolean hasFocus);

    void onVisibilityChanged(int visibility);

    void onTouchEvent(MotionEvent event);
}
