/*
 * Stand-in for the ad-network SDK's constants (not the real SDK).
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int VERTICAL = 1;
}
