/*
 * Why a download was paused; only manual pausing is defined.
 */
package com.tencent.klevin.download.engine;

/**
 * 暂停原因
 */
public enum PauseReason {
    MANUAL
}
