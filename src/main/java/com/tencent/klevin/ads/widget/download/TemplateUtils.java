/*
 * Static helpers for web templates. One gathers an ad's template and asset URLs into a
 * JsonBuilder; the other does literal placeholder substitution in template HTML.
 */
package com.tencent.klevin.ads.widget.download;

import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.utils.JsonBuilder;

import java.util.Map;

public class TemplateUtils {

    /**
     * 构建模板相关的参数
     * @param adInfo 广告信息
     * @return 模板参数构建器
     */
    public static JsonBuilder buildTemplateParams(AdInfo adInfo) {
        JsonBuilder params = JsonBuilder.create();
        // With a null adInfo, the builder is returned empty. A null builder is returned as is.
        if (params == null || adInfo == null) {
            return params;
        }
        params.put("template", adInfo.getTemplate());
        params.put("template_url", adInfo.getWebTemplateUrl());
        params.put("endcard_template_url", adInfo.getEndcardTemplateUrl());
        params.put("creative_url", adInfo.getCreativeUrl());
        params.put("app_icon_url", adInfo.getAppIconUrl());
        // The icard_icon_url key is absent when there is no card info.
        if (null != adInfo.getICardInfo()) {
            params.put("icard_icon_url", adInfo.getICardInfo().getIconUrl());
        }
        return params;
    }

    /**
     * 替换模板占位符
     * @param html    原始的模板内容
     * @param holders 需要替换的占位符内容
     * @return 替换后的模板内容
     */
    public static String replacePlaceholders(String html, Map<String, String> holders) {
        // Null or empty HTML is returned unchanged. holders must be non-null.
        if (TextUtils.isEmpty(html)) {
            return html;
        }

        if (holders.isEmpty()) {
            return html;
        }

        for (String key : holders.keySet()) {
            String replacement = holders.get(key);
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Literal replacement of every occurrence, in the map's iteration order. A replacement
            // that contains a later key is substituted again, and a null value throws
            // NullPointerException from String.replace.
            html = html.replace(key, replacement);
        }
        return html;
    }
}
