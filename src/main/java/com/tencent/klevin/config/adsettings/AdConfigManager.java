/*
 * Holds the parsed ad configuration in one process-wide instance and answers lookups by string
 * key. parseConfig fills three groups: SDK-wide settings, per-ad-type site switches, and a list of
 * strategies, each bound to a set of position ids. The getters switch on the key and return field
 * values or fallback defaults. Strategy lookups first find the strategy whose id list contains the
 * given posId. Every field starts at the value parseConfig uses when its key is absent, except
 * configVer. As a result, lookups made before any parse behave like those after parsing a config
 * that lacks those keys.
 */
package com.tencent.klevin.config.adsettings;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Reset on every parse that gets past the JSON object check, to 86400 when request_interval is
     * absent; units are not interpreted here.
     */
    private long requestInterval = 86400;

    private final SdkSettings sdkSettings = new SdkSettings();
    private final SiteStatus siteStatus = new SiteStatus();
    /**
     * A copy-on-write list, so lookups iterate a snapshot while parseConfig rebuilds it; a lookup
     * between the clear and the re-adds finds no strategy and takes the null-strategy defaults.
     */
    private final List<StrategyItem> strategies = new CopyOnWriteArrayList<>();

    private AdConfigManager() {}

    public static AdConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Holder idiom: the instance is created on first getInstance call, with thread safety
     * guaranteed by class initialization.
     */
    private static class SingletonHolder {
        private static final AdConfigManager instance = new AdConfigManager();
    }

    public long getRequestInterval() {
        return requestInterval;
    }

    /**
     * Each ad-type key needs both the global adTotalStatus and its own site flag to be nonzero,
     * and ad_template also needs ad_native; for example, ad_total_status 0 switches off all five
     * ad types whatever the site flags say. Keys match literally, unknown keys give false, and a
     * null key throws NullPointerException from the string switch.
     */
    public boolean isSwitchOn(String key) {
        switch (key) {
            case "ad_native":
                return sdkSettings.adTotalStatus != 0 && siteStatus.adNative != 0;
            case "ad_reward":
                return sdkSettings.adTotalStatus != 0 && siteStatus.adReward != 0;
            case "ad_interstial":
                return sdkSettings.adTotalStatus != 0 && siteStatus.adInterstitial != 0;
            case "ad_newSplash":
                return sdkSettings.adTotalStatus != 0 && siteStatus.newSplash != 0;
            case "ad_template":
                return sdkSettings.adTotalStatus != 0 && siteStatus.adNative != 0 && siteStatus.adTemplate != 0;
            case "webp_status":
                return sdkSettings.webpStatus != 0;
            case "x5_enable":
                return sdkSettings.x5Enable != 0;
            case "interstitial_web_enable":
                return sdkSettings.interstitialWebEnable != 0;
            case "endCard_web_enable":
                return sdkSettings.endCardWebEnable != 0;
            case "webview_pool":
                return sdkSettings.webviewPool != 0;
            case "disable_webview_share":
                return sdkSettings.disableWebviewShare != 0;
            case "disable_report_privacy":
                return sdkSettings.disableReportPrivacy != 0;
            default:
                return false;
        }
    }

    /**
     * Without a matching strategy, disable_stream_video and interactive_auto_play are true,
     * auto_download is false and ad_download_diog follows the site flag alone. With a strategy,
     * for example, site flag 1 and strategy adDownloadDiog 0 give false. Unknown keys give false.
     */
    public boolean isStrategySwitchOn(String key, long posId) {
        StrategyItem strategyItem = findStrategy(posId);
        switch (key) {
            case "disable_stream_video":
                return strategyItem == null || strategyItem.disableStreamVideo == 1;
            case "ad_download_diog":
                int siteAdDiog = siteStatus.adDownloadDiog;
                if (strategyItem == null) {
                    return siteAdDiog != 0;
                } else {
                    return siteAdDiog != 0 && strategyItem.adDownloadDiog != 0;
                }
            case "interactive_auto_play":
                return strategyItem == null || strategyItem.interactiveAutoPlay == 0;
            case "auto_download":
                return strategyItem != null && strategyItem.autoDownload == 1;
        }
        return false;
    }

    /**
     * Unknown keys return 0, which cannot be told apart from a configured 0.
     */
    public int getSdkInt(String key) {
        switch (key) {
            case "file_log_level":
                return sdkSettings.fileLogLevel;
            case "interactive_vibrate_time":
                return sdkSettings.interactiveVibrateTime;
            case "interactive_vibrate_interval_time":
                return sdkSettings.interactiveVibrateIntervalTime;
            case "ad_imp_end_countdown":
                return sdkSettings.adImpEndCountdown;
            case "ssp_report_interval":
                return sdkSettings.sspReportInterval;
        }
        return 0;
    }

    /**
     * ad_exposure_interval maps to the value parsed from imp_check_interval (default 200); unknown
     * keys return 0.
     */
    public long getSdkLong(String key) {
        switch (key) {
            case "ad_expire_time":
                return sdkSettings.adExpireTime;
            case "ad_exposure_interval":
                return sdkSettings.impCheckInterval;
        }
        return 0;
    }

    /**
     * The URL maps are keyed by the same posId used to find the strategy, so a template_list entry
     * is found only when its template_id equals a position id listed in that strategy. Missing
     * entries give "", click_info_text falls back to its default when empty, and unknown keys give
     * null.
     */
    public String getStrategyString(String key, long posId) {
        StrategyItem strategyItem = findStrategy(posId);
        switch (key) {
            case "template_url":
                return strategyItem != null
                        && strategyItem.templateUrls != null
                        && strategyItem.templateUrls.containsKey(posId)
                        ? strategyItem.templateUrls.get(posId) : "";
            case "template_url_endCard":
                return strategyItem != null
                        && strategyItem.templateUrlsEndCard != null
                        && strategyItem.templateUrlsEndCard.containsKey(posId)
                        ? strategyItem.templateUrlsEndCard.get(posId) : "";
            case "click_info_text":
                return strategyItem != null && !TextUtils.isEmpty(strategyItem.clickInfoText)
                        ? strategyItem.clickInfoText : "点击跳转至详情页 >";
        }
        return null;
    }

    public String getJsBridgeUrl(String key) {
        switch (key) {
            case "jsbridge_url":
                return sdkSettings.jsBridgeUrl;
        }
        return null;
    }

    /**
     * Values are clamped. A negative skip_show_time gives 0, and click_area outside 0..1 gives 0,
     * so 2 yields 0. A splash_skip_time of 0 or less gives 5. Without a strategy, the exposure
     * values are -1.
     */
    public int getStrategyInt(String key, long posId) {
        StrategyItem strategyItem = findStrategy(posId);
        switch (key) {
            case "skip_show_time":
                return strategyItem != null && strategyItem.skipShowTime >= 0
                        ? strategyItem.skipShowTime : 0;
            case "click_type":
                return strategyItem != null ? strategyItem.clickType : 0;
            case "click_area":
                return strategyItem != null && strategyItem.clickArea >= 0
                        && strategyItem.clickArea <= 1 ? strategyItem.clickArea : 0;
            case "splash_skip_time":
                return strategyItem != null && strategyItem.splashSkipTime > 0
                        ? strategyItem.splashSkipTime : 5;
            case "exposure_area_prop":
                return strategyItem != null ? strategyItem.impCheckArea : -1;
            case "exposure_alpha_prop":
                return strategyItem != null ? strategyItem.impCheckAlpha : -1;
        }
        return 0;
    }

    /**
     * Linear scan in parse order, so when a posId appears in several strategies the first one
     * wins; contains boxes posId and compares Long values by equals.
     */
    private StrategyItem findStrategy(long posId) {
        for (StrategyItem item : strategies) {
            if (item.templateIds.contains(posId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Applies a JSON config in place and returns true once all sections are read. A missing
     * section keeps its previous values. A present section resets every absent key to its default.
     * Strategies are always rebuilt from scratch. If an exception occurs partway through, the
     * sections already applied stay applied, the strategy list may be partly rebuilt, and false is
     * returned.
     */
    public boolean parseConfig(String jsonData) {
        try {
            JSONObject body = new JSONObject(jsonData);
            this.requestInterval = body.optLong("request_interval", 86400);
            JSONObject sdkJson = body.optJSONObject("klevinsdk");
            if (sdkJson != null) {
                sdkSettings.configVer = sdkJson.optString("config_ver");
                sdkSettings.adTotalStatus =
                        sdkJson.optInt("ad_total_status", 1);
                sdkSettings.adExpireTime =
                        sdkJson.optLong("ad_expire_time", 10800);
                sdkSettings.impCheckInterval =
                        sdkJson.optLong("imp_check_interval", 200);
                sdkSettings.fileLogLevel =
                        sdkJson.optInt("file_log_level", 4);
                sdkSettings.x5Enable = sdkJson.optInt("x5_enable", 1);
                sdkSettings.interactiveVibrateTime = sdkJson.optInt(
                        "interactive_vibrate_time", 500);
                sdkSettings.interactiveVibrateIntervalTime = sdkJson.optInt(
                        "interactive_vibrate_interval_time", 500);
                sdkSettings.adImpEndCountdown = sdkJson.optInt(
                        "ad_imp_end_countdown", 5000);
                sdkSettings.webpStatus =
                        sdkJson.optInt("webp_status", 1);
                sdkSettings.sspReportInterval = sdkJson.optInt(
                        "ssp_report_interval", 30);
                sdkSettings.interstitialWebEnable = sdkJson.optInt(
                        "interstitial_web_enable", 0);
                sdkSettings.jsBridgeUrl = sdkJson.optString(
                        "jsbridge_url",
                        "https://static.adsdk.example/bridge-h5/latest/dist/js-bridge-h5.umd.js");
                sdkSettings.webviewPool = sdkJson.optInt(
                        "webview_pool", 0);
                sdkSettings.endCardWebEnable = sdkJson.optInt(
                        "endCard_web_enable", 0);
                sdkSettings.disableReportPrivacy = sdkJson.optInt(
                        "disable_report_privacy", 0);
                sdkSettings.disableWebviewShare = sdkJson.optInt(
                        "disable_webview_share", 0);
            }
            JSONObject statusJson = body.optJSONObject("ad_site_status");
            if (statusJson != null) {
                siteStatus.adReward = statusJson.optInt("ad_reward", 1);
                siteStatus.adInterstitial =
                        statusJson.optInt("ad_interstial", 1);
                siteStatus.adNative = statusJson.optInt("ad_native", 1);
                siteStatus.adDownloadDiog =
                        statusJson.optInt("ad_download_diog", 0);
                siteStatus.adTemplate =
                        statusJson.optInt("ad_template", 1);
                siteStatus.newSplash =
                        statusJson.optInt("ad_newSplash", 1);
            }
            JSONArray strategyArray = body.optJSONArray("ad_strategy");
            // Cleared even when ad_strategy is absent or empty, leaving every strategy lookup on
            // its null defaults.
            strategies.clear();
            if (strategyArray != null && strategyArray.length() > 0) {
                for (int i = 0; i < strategyArray.length(); i++) {
                    JSONObject itemJson = strategyArray.optJSONObject(i);
                    if (itemJson != null) {
                        StrategyItem item = new StrategyItem();
                        JSONArray posIds = itemJson.optJSONArray("teamplate");
                        if (posIds != null && posIds.length() > 0) {
                            for (int k = 0; k < posIds.length(); k++) {
                                // getLong throws JSONException for an element that cannot be
                                // converted to a number, which aborts the whole parse with false.
                                long posIdValue = posIds.getLong(k);
                                item.templateIds.add(posIdValue);
                            }
                        }
                        item.skipShowTime =
                                itemJson.optInt("skip_show_time", 0);
                        item.clickInfoText =
                                itemJson.optString("click_info_text",
                                        "点击跳转至详情页 >");
                        item.clickType = itemJson.optInt("click_type", 0);
                        item.clickArea = itemJson.optInt("click_area", 0);
                        item.disableStreamVideo =
                                itemJson.optInt("disable_stream_video", 1);
                        item.adDownloadDiog =
                                itemJson.optInt("ad_download_diog", 0);
                        item.interactiveAutoPlay =
                                itemJson.optInt("interactive_auto_play", 0);
                        item.autoDownload =
                                itemJson.optInt("auto_download", 0);
                        item.splashSkipTime =
                                itemJson.optInt("splash_skip_time", 5);
                        item.impCheckArea =
                                itemJson.optInt("imp_check_area", -1);
                        item.impCheckAlpha =
                                itemJson.optInt("imp_check_alpha", -1);
                        JSONArray templateArray = itemJson.optJSONArray("template_list");
                        if (templateArray != null && templateArray.length() > 0) {
                            for (int t = 0; t < templateArray.length(); t++) {
                                // getJSONObject throws for a non-object entry; template_id
                                // defaults to 0 when absent.
                                JSONObject templateJson = templateArray.getJSONObject(t);
                                long tplId = templateJson.optLong("template_id");
                                String templateUrl = templateJson.optString("template_url", "");
                                String endCardUrl = templateJson.optString("template_url_endCard", "");
                                // Empty URLs are not stored, so lookups fall back to "" for them.
                                if (!TextUtils.isEmpty(templateUrl)) {
                                    item.templateUrls.put(tplId, templateUrl);
                                }
                                if (!TextUtils.isEmpty(endCardUrl)) {
                                    item.templateUrlsEndCard.put(tplId, endCardUrl);
                                }
                            }
                        }
                        this.strategies.add(item);
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Field initializers match the defaults in parseConfig, except configVer, which starts null
     * rather than "".
     */
    private static class SdkSettings {
        String configVer;
        int adTotalStatus = 1;
        long adExpireTime = 10800;
        int fileLogLevel = 4;
        int x5Enable = 1;
        int interactiveVibrateTime = 500;
        int interactiveVibrateIntervalTime = 500;
        int adImpEndCountdown = 5000;
        int webpStatus = 1;
        int sspReportInterval = 30;
        int interstitialWebEnable = 0;
        String jsBridgeUrl = "https://static.adsdk.example/bridge-h5/latest/dist/js-bridge-h5.umd.js";
        int webviewPool = 0;
        int endCardWebEnable = 0;
        int disableReportPrivacy = 0;
        int disableWebviewShare = 0;
        long impCheckInterval = 200;
    }

    /**
     * Per-ad-type switches where nonzero means enabled, all of them combined with adTotalStatus in
     * isSwitchOn except adDownloadDiog.
     */
    private static class SiteStatus {
        int newSplash = 1;
        int adReward = 1;
        int adInterstitial = 1;
        int adNative = 1;
        int adDownloadDiog = 0;
        int adTemplate = 1;
    }

    private static class StrategyItem {
        /**
         * Position ids this strategy applies to, filled from the teamplate array; findStrategy
         * matches against this list only.
         */
        List<Long> templateIds = new ArrayList<>();
        int splashSkipTime = 5;
        int skipShowTime = 0;
        int clickArea = 0;
        String clickInfoText = "点击跳转至详情页 >";
        int clickType = 0;
        int disableStreamVideo = 1;
        int adDownloadDiog = 0;
        int interactiveAutoPlay = 0;
        int autoDownload = 0;
        int impCheckArea = -1;
        int impCheckAlpha = -1;
        Map<Long, String> templateUrls = new LinkedHashMap<>();
        Map<Long, String> templateUrlsEndCard = new LinkedHashMap<>();
    }
}
