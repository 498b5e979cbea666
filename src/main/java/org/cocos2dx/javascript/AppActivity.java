/*
 * A Cocos2dx host activity that stores itself in static fields when it is created. This lets the
 * static, argument-free showRewardVideo reach it and open a new reward video page on the UI
 * thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.javascript.page.RewardVideoPage;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";

    public static Activity m_activity;
    public static AppActivity m_appactivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        m_appactivity = this;
    }

    // Called by the game's script to show a reward video.
    public static void showRewardVideo() {
        Log.i(TAG, "showRewardVideo");
        // This needs onCreate to have run first; the page is built on the UI thread whatever
        // thread makes the call.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new RewardVideoPage().showAd(m_activity);
            }
        });
    }
}
