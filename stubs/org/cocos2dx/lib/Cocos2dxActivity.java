/*
 * Stand-in for the Cocos2d-x engine's activity (not the real engine): no GL surface or native code.
 * It runs a "GL thread" (a plain looper thread) for runOnGLThread, and its content view, standing in
 * for the game's surface, lists the scripts the engine was given.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {
    private HandlerThread mGLThread;
    private Handler mGLHandler;
    private TextView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLThread = new HandlerThread("GLThread");
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
        mSurfaceView = new TextView(this);
        mSurfaceView.setBackgroundColor(Color.rgb(20, 30, 60));
        mSurfaceView.setTextColor(Color.WHITE);
        mSurfaceView.setTextSize(18);
        mSurfaceView.setPadding(32, 96, 32, 32);
        setContentView(mSurfaceView);
        refreshSurface();
    }

    @Override
    protected void onDestroy() {
        mGLThread.quitSafely();
        super.onDestroy();
    }

    public void runOnGLThread(final Runnable runnable) {
        mGLHandler.post(() -> {
            runnable.run();
            runOnUiThread(this::refreshSurface);
        });
    }

    private void refreshSurface() {
        mSurfaceView.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n\nscripts run by the engine:\n"
                + TextUtils.join("\n", Cocos2dxJavascriptJavaBridge.scripts));
    }
}
