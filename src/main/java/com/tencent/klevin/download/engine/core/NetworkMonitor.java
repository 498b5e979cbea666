/*
 * Reports connectivity as CONNECTED or NO_NETWORK by asking NetworkUtils.isConnected on every
 * call, with nothing cached.
 */
package com.tencent.klevin.download.engine.core;

import android.content.Context;

import com.tencent.klevin.download.engine.net.NetworkState;
import com.tencent.klevin.utils.NetworkUtils;

/**
 * 网络状态查询
 */
public class NetworkMonitor {
    private final Context context;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public NetworkState getNetworkState() {
        return NetworkUtils.isConnected(context) ? NetworkState.CONNECTED : NetworkState.NO_NETWORK;
    }
}
