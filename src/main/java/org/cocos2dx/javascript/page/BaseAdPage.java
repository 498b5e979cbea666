/*
 * Base for ad pages. showAd saves the activity, creates an ad loader from the SDK ad manager and
 * hands off to the subclass's loadAd. The shared static isShowAd flag stops a second request from
 * starting while one is in progress.
 */
package org.cocos2dx.javascript.page;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public abstract class BaseAdPage {

    private static final String TAG = "BaseAd";

    protected Activity activity;
    protected TTAdNative adLoader;

    protected String posId = "";

    protected AdSlot adSlot;

    /**
     * Static, so one flag gates every page. BaseAdPage only sets it; RewardVideoPage clears it
     * again.
     */
    public static boolean isShowAd = false;

    // Reporting hook; does nothing by default.
    protected void sendEvent(String status) {
    }

    // Reporting hook; does nothing by default.
    protected void sendErrorEvent(int errCode, String errMsg) {
    }

    protected void sendEcmpEvent(MediationBaseManager mediationManager) {
        if (mediationManager != null) {
            Log.i(TAG, "sendEcmpEvent");
            Log.i(TAG, "sendEcmpEvent adEcpmInfo:" + mediationManager.getShowEcpm().getEcpm());
        }
    }

    /**
     * The activity is overwritten even when a request is already in progress and no new load
     * starts.
     */
    public void showAd(Activity context) {
        this.activity = context;
        Log.i(TAG, "showAd isShowAd:" + isShowAd);
        if (isShowAd == false) {
            isShowAd = true;

            adLoader = TTAdSdk.getAdManager().createAdNative(context);
            loadAd();
        }
    }

    public abstract void loadAd();

}
