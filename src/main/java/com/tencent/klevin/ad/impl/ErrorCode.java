/*
 * Error kinds, each with a fixed number and message, grouped by thousands: 1000s for SDK state and
 * device, 2000s for the ad request and its response, 3000s for material, expiry and showing.
 */
package com.tencent.klevin.ad.impl;

public enum ErrorCode {
    SDK_INIT_UNINITIALIZED(1000, "sdk not initialized"),
    SDK_INTERNAL_ERROR(1001, "sdk internal error"),
    SDK_NETWORK_NOTREACHABLE(1002, "network not reachable"),
    ANDROID_LOW_SDK_ERROR(1003, "android version too low"),
    AD_REQUEST_FAILED(2000, "ad request failed"),
    AD_REQUEST_TIMEOUT(2001, "ad request timeout"),
    AD_REQUEST_UNKNOWN_HOST(2002, "ad request unknown host"),
    AD_REQUEST_CONNECT_EXCEPTION(2003, "ad request connect exception"),
    AD_REQUEST_INTERRUPTED(2004, "ad request interrupted"),
    AD_REQUEST_NULL_RESPONSE(2005, "ad request null response"),
    AD_REQUEST_INVALID_RESPONSE(2006, "ad request invalid response"),
    AD_REQUEST_RESPONSE_PARSE_EXCEPTION(2007, "ad response parse exception"),
    AD_REQUEST_NOADRESPONSE(2008, "no ad"),
    AD_REQUEST_PARSEDATA_FAIL(2009, "ad data parse failed"),
    AD_IMAGE_DOWNLOAD_ERROR(3000, "ad image download error"),
    AD_IMG_SHOW_ERROR(3001, "ad image show error"),
    AD_FILE_NOT_EXIST(3002, "ad file not exist"),
    AD_EXPIRE_ERROR(3003, "ad expired"),
    AD_IMP_REPEAT(3004, "ad already shown"),
    AD_WEB_RENDER_TIMEOUT(3005, "ad web render timeout");

    public final int code;
    public final String message;

    /**
     * No two constants share a code, so the code alone identifies the kind.
     */
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
