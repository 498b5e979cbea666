/*
 * Sends any throwable to the SDK error log under one fixed tag, with its string form as the
 * message.
 */
package com.tencent.klevin;

import com.tencent.klevin.base.log.KlevinLogger;

public class KlevinManager {
    public static void reportException(Throwable throwable) {
        KlevinLogger.error("KLEVINSDK_exception", String.valueOf(throwable), throwable);
    }
}
