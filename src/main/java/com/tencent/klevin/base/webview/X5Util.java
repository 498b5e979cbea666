/*
 * Asks QbSdk whether the X5 web core is initialized.
 */
package com.tencent.klevin.base.webview;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

public class X5Util {

    public static boolean isTbsCoreInited(Context context) {
        return QbSdk.isTbsCoreInited();
    }
}
