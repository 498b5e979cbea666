package com.tencent.klevin.config;

/**
 * The SDK's settings, as the ad configuration gives them.
 */
public interface ConfigService {
    boolean getBoolean(String key);

    boolean isEnabled(String key);

    String getString(String key);

    String getString(String key, long posId);
}
