/*
 * Stand-in for the ad-network SDK's entry point (not the real SDK): hands out the ad manager
 * whose TTAdNative loads reward videos from this stand-in.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager sManager = new TTAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return sManager;
    }

    /** Creates the ad loaders. */
    public static final class TTAdManager {
        public TTAdNative createAdNative(Context context) {
            return new StubAdNative(context.getApplicationContext());
        }
    }
}
