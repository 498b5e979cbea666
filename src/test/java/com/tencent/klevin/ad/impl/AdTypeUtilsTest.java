/*
 * Pins AdTypeUtils' mappings from template codes to ad types, type codes and type names, including
 * what an unrecognized template gets.
 */
package com.tencent.klevin.ad.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdTypeUtilsTest {

    @Test
    public void templatesMapToTypesCodesAndNames() {
        assertEquals(AdType.SPLASH_AD, AdTypeUtils.toAdType(101));
        assertEquals(AdType.REWARD_AD, AdTypeUtils.toAdType(301));
        assertEquals(AdType.INTERSTITIAL_AD, AdTypeUtils.toAdType(104));
        assertEquals(AdType.NATIVE_AD, AdTypeUtils.toAdType(203));
        // Template 999 matches no type, so it falls back to NATIVE_EXPRESS_AD here and to code
        // 10000 below.
        assertEquals(AdType.NATIVE_EXPRESS_AD, AdTypeUtils.toAdType(999));
        assertEquals(10002, AdTypeUtils.getAdTypeCode(102));
        assertEquals(10005, AdTypeUtils.getAdTypeCode(302));
        assertEquals(10000, AdTypeUtils.getAdTypeCode(999));
        assertEquals("EncourageAD", AdTypeUtils.getAdTypeNameByCode(103));
        assertEquals("InterstitialAD", AdTypeUtils.toAdTypeName(AdType.INTERSTITIAL_AD));
    }
}
