package com.tencent.klevin.listener;

/**
 * 广告加载结果的回调
 *
 * @param <T> 加载成功时得到的广告
 */
public interface AdLoadListener<T> {
    void onAdLoaded(T ad);

    void onAdLoadError(int err, String msg);
}
