package com.tencent.klevin.ads.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shown in place of an ad's media while it loads: a grey panel with a spinning progress bar.
 */
public class LoadingPanel extends FrameLayout {

    public LoadingPanel(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
