/*
 * Adapts AdConfigManager to ConfigService. getBoolean and isEnabled both read switches. getString
 * with one argument goes through getJsBridgeUrl, and the per-position getString reads strategy
 * strings.
 */
package com.tencent.klevin.config;

import com.tencent.klevin.config.adsettings.AdConfigManager;

/**
 * ConfigService over the loaded ad configuration.
 */
public class AdConfigService implements ConfigService {
    @Override
    public boolean getBoolean(String key) {
        return AdConfigManager.getInstance().isSwitchOn(key);
    }

    @Override
    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    @Override
    public String getString(String key) {
        return AdConfigManager.getInstance().getJsBridgeUrl(key);
    }

    @Override
    public String getString(String key, long posId) {
        return AdConfigManager.getInstance().getStrategyString(key, posId);
    }
}
