/*
 * The two connectivity states NetworkMonitor can report.
 */
package com.tencent.klevin.download.engine.net;

/**
 * 网络状态
 */
public enum NetworkState {
    NO_NETWORK, CONNECTED
}
