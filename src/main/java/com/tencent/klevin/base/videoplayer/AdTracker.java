/*
 * Counts stalls and their total length. onStuckStart opens a stall at the given time, and
 * onStuckEnd closes it and adds its length.
 */
package com.tencent.klevin.base.videoplayer;

/**
 * 记录广告视频播放中的卡顿：次数与累计时长
 */
public class AdTracker {
    private long stuckStart = 0;
    private int stuckCount = 0;
    private long stuckTime = 0;

    public void onStuckStart(long now) {
        // A zero start means no stall is open. Repeated starts keep the first time, so overlapping
        // interruptions count as one stall.
        if (stuckStart == 0) {
            stuckStart = now;
        }
    }

    /**
     * @return 本次卡顿是否结束（之前处于卡顿中）
     */
    public boolean onStuckEnd(long now) {
        if (stuckStart == 0) {
            return false;
        }
        stuckCount++;
        // Example: a start at 1000 and an end at 1600 add 600 to the total and 1 to the count.
        stuckTime += now - stuckStart;
        stuckStart = 0;
        return true;
    }

    public int getStuckCount() {
        return stuckCount;
    }

    public int getStuckTime() {
        // Cast to int, so a total beyond Integer.MAX_VALUE would wrap.
        return (int) stuckTime;
    }
}
