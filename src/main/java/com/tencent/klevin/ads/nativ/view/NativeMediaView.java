/*
 * Sizes itself from the media's width and height and forwards attach, detach, focus, visibility
 * and every touch to an optional ViewStatusListener. Events that happen before the listener is set
 * are not forwarded.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.klevin.ads.widget.video.ViewStatusListener;

/**
 * The media container of a native ad: keeps the media's aspect ratio and hands its window, visibility and
 * touch events to the ViewStatusListener.
 */
public class NativeMediaView extends FrameLayout {
    /**
     * Both stay 0 until setMediaSize is called. While either is not positive, measuring uses the
     * plain FrameLayout behaviour.
     */
    private int mediaWidth;
    private int mediaHeight;
    private ViewStatusListener viewStatusListener;

    public NativeMediaView(Context context) {
        super(context);
    }

    public void setMediaSize(int width, int height) {
        mediaWidth = width;
        mediaHeight = height;
        // requestLayout makes the new ratio apply on the next measure pass.
        requestLayout();
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        viewStatusListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is derived only when the parent does not fix it. For a width of 1080 and
        // media of 1280x720, the height becomes 1080*720/1280 = 607 after integer division,
        // measured exactly.
        if (mediaWidth > 0 && mediaHeight > 0 && width > 0
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * mediaHeight / mediaWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // super runs before the listener in each callback, so the view's own state is already
        // updated when the listener hears of it.
        if (viewStatusListener != null) {
            viewStatusListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewStatusListener != null) {
            viewStatusListener.onDetachedFromWindow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (viewStatusListener != null) {
            viewStatusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (viewStatusListener != null) {
            viewStatusListener.onVisibilityChanged(visibility);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener sees each event before normal dispatch. The return value still comes from
        // FrameLayout, so observing a touch does not consume it.
        if (viewStatusListener != null) {
            viewStatusListener.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
