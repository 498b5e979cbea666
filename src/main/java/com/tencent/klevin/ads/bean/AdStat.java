/*
 * Holds millisecond timestamps for an ad's request start, response and display. AbstractNativeAd
 * stores System.currentTimeMillis() into the show time at exposure, and any field never set stays
 * 0.
 */
package com.tencent.klevin.ads.bean;

/**
 * 广告各阶段的时间点
 */
public class AdStat {

    private long requestStartTime;
    private long responseTime;
    private long showTime;

    public long getRequestStartTime() {
        return requestStartTime;
    }

    public void setRequestStartTime(long requestStartTime) {
        this.requestStartTime = requestStartTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }
}
