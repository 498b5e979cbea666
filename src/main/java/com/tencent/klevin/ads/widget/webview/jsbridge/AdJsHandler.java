/*
 * Base for bridge handlers tied to one ad. It keeps the ad info for subclasses and provides
 * reportEvent, which sends a bridge event to LogReporter synchronously with the ad's template type
 * name, request id and position.
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ad.impl.AdTypeUtils;
import com.tencent.klevin.webview.bridge.handler.BaseBridgeHandler;
import com.tencent.klevin.e.report.LogReporter;

public abstract class AdJsHandler extends BaseBridgeHandler {
    protected AdInfo adInfo;

    public AdJsHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Converts the template to an ad type and then to that type's name.
     */
    private String getTemplateKey(AdInfo adInfo) {
        return AdTypeUtils.toAdTypeName(AdTypeUtils.toAdType(adInfo.getTemplate()));
    }

    protected void reportEvent(AdInfo adInfo, String cmd, int code, String msg, String param) {
        LogReporter.reportSync(getTemplateKey(adInfo), adInfo.getRequestId(),
                cmd, code, msg, param, 0, "",
                "success", adInfo.getPosition(), 0);
    }
}
