/*
 * Stand-in for the ad-network SDK's loader (not the real SDK): "loads" a reward video when the
 * device is online and answers on the main looper, as the SDK does: loaded, then cached.
 * Offline it answers onError with a network error.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class StubAdNative implements TTAdNative {
    static final int ERROR_NETWORK = -2;
    private static final String TAG = "TTAdSdkStub";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    StubAdNative(Context context) {
        this.context = context;
    }

    @Override
    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        Log.i(TAG, "loadRewardVideoAd codeId:" + adSlot.getCodeId() + " orientation:" + adSlot.getOrientation());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            mainHandler.post(() -> listener.onError(ERROR_NETWORK, "network unavailable"));
            return;
        }
        final StubRewardVideoAd ad = new StubRewardVideoAd(mainHandler);
        mainHandler.post(() -> {
            listener.onRewardVideoAdLoad(ad);
            mainHandler.post(() -> {
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            });
        });
    }
}
