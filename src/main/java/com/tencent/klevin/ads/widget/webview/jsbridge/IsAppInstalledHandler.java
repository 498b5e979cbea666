/*
 * Answers a page's query about whether a package is installed on the device. The package name
 * comes from "pkg_name" in the message or, when that is empty, from the ad's app package. The
 * reply through the callback is {"code":0,"msg":"success","para":{"is_installed":1 or 0}}.
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.webview.bridge.handler.BridgeHandler;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IsAppInstalledHandler implements BridgeHandler {
    private AdInfo adInfo;

    public IsAppInstalledHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    private boolean isAppInstalled(String pkgName) {
        // An empty name counts as not installed without querying the device.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        return AppUtils.isAppInstalled(KlevinSdk.getInstance().getContext(), pkgName);
    }

    @Override
    public void handle(JsBridge jsBridge, BridgeMessage message, IWebView innerWebView, JsBridge.ResponseCallback callback) {
        if (message == null || message.data == null) {
            return;
        }

        String pkgName = "";
        int isInstalled = 0;
        try {
            JSONObject json = new JSONObject(message.data.toString());

            pkgName = json.optString("pkg_name");
            // Falls back to the ad's own app package when the page names none.
            if (TextUtils.isEmpty(pkgName) && adInfo != null) {
                pkgName = adInfo.getAppPackageName();
            }

            // For example, a package found on the device gives is_installed 1, and an empty name
            // after the fallback gives 0.
            isInstalled = isAppInstalled(pkgName) ? 1 : 0; // 1:installed，0:not installed

            // 同步返回是否安装结果
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "success");
            JSONObject para = new JSONObject();
            para.put("is_installed", isInstalled);
            result.put("para", para);  // is_installed: 1 or 0
            if (callback != null) {
                callback.respond(result);
            }
        } catch (JSONException e) {
            KlevinLogger.error("KLEVIN_JsWebView", "handle is_app_installed failed, error: "
                    + e.getMessage());
            e.printStackTrace();
        }
    }
}
