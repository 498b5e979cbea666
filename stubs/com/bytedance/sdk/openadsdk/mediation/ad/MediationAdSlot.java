/*
 * Stand-in for the ad-network SDK's mediation options of an ad request (not the real SDK): none set.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

    public static class Builder {
        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
