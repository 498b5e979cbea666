/*
 * Stand-in for a loaded reward video of the ad-network SDK (not the real SDK): "shows" it by
 * calling the interaction listener on the main looper in the order of a video watched to its end:
 * shown, complete, reward verified and arrived, closed. Its show eCPM is ECPM (in cents).
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

class StubRewardVideoAd implements TTRewardVideoAd {
    static final String ECPM = "1250.00";
    private static final String TAG = "TTAdSdkStub";

    private final Handler mainHandler;
    private RewardAdInteractionListener listener;
    private boolean shown;

    StubRewardVideoAd(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRewardPlayAgainInteractionListener(RewardAdInteractionListener listener) {
        // no play-again offer in the stand-in
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        Log.i(TAG, "showRewardVideoAd on " + activity);
        final RewardAdInteractionListener l = listener;
        mainHandler.post(() -> {
            l.onAdShow();
            mainHandler.post(() -> {
                l.onVideoComplete();
                l.onRewardVerify(true, 1, "reward", 0, "");
                l.onRewardArrived(true, 0, new Bundle());
                mainHandler.post(l::onAdClose);
            });
        });
    }

    @Override
    public MediationBaseManager getMediationManager() {
        return new MediationBaseManager(shown ? new MediationAdEcpmInfo(ECPM) : null);
    }
}
