package com.tencent.klevin.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Tickets and bid prices as sent to the servers, in one keyed encoding:
 * the UTF-8 bytes of the text XOR the repeated UTF-8 bytes of the key, in URL-safe Base64 without
 * padding. The server reads the text back by decoding the Base64 and XOR-ing with the same key.
 */
public class PriceUtils {

    public static String encrypt(String content, String key) {
        byte[] data = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length > 0) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
            }
        }
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The log report's ticket: the device id keyed with the request's timestamp.
     */
    public static String generateTicket(String deviceId, String timestamp) {
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        return encrypt(deviceId, timestamp);
    }

    /**
     * A bid price for a win or loss notice, keyed with the ad's request id.
     */
    public static String encodePrice(int price, String requestId) {
        return encrypt(String.valueOf(price), requestId);
    }
}
