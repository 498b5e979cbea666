/*
 * Process-wide lazy singleton that starts an ad load by calling load() on the given loader
 * directly, on the caller's thread, with no queueing.
 */
package com.tencent.klevin.loader;

import android.annotation.SuppressLint;

public class AdLoadDispatcher {

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final AdLoadDispatcher INSTANCE = new AdLoadDispatcher();
    }

    public static AdLoadDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AdLoadDispatcher() {
    }

    public void load(AdLoader adLoader) {
        adLoader.load();
    }

}
