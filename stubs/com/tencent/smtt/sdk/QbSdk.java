// Stand-in for the X5 web core (a renderer that is not available here): the core counts as ready
// once initX5Environment has run. Written from the project's callers only.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    private static volatile boolean coreInited;

    public interface PreInitCallback {
        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        coreInited = context != null;
        if (callback != null) {
            callback.onViewInitFinished(coreInited);
        }
    }

    public static boolean isTbsCoreInited() {
        return coreInited;
    }
}
