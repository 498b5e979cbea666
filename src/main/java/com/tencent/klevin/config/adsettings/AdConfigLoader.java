/*
 * Loads the ad configuration JSON into the shared AdConfigManager and sends an update broadcast
 * whenever parsing succeeds. At startup, loadLocalConfig first tries the cached server copy in the
 * SDK data directory. If that fails, it copies the bundled asset out once and uses that instead.
 * fetchRemoteConfig requests a fresh config asynchronously, decodes its Base64 payload, writes it
 * to the same cache file and parses it. The next local load therefore starts from the most recent
 * server copy.
 */
package com.tencent.klevin.config.adsettings;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.core.http.HttpClient;
import com.tencent.klevin.core.http.HttpUtils;
import com.tencent.klevin.utils.BroadcastUtils;
import com.tencent.klevin.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class AdConfigLoader {

    /**
     * Returns the input unchanged when it is not valid Base64, so a plain JSON payload still
     * reaches the parser; decoded bytes are turned into text with the platform default charset.
     */
    private String decodeBase64(final String content) {
        try {
            byte[] decodedBytes = Base64.decode(content.getBytes(), Base64.DEFAULT);
            return new String(decodedBytes);
        } catch (IllegalArgumentException e) {
            return content;
        }
    }

    /**
     * Listeners re-read settings on this broadcast; every caller here sends it only after
     * parseConfig returned true.
     */
    private void notifyConfigUpdated() {
        Context context = KlevinSdk.getInstance().getContext();
        Intent intent = new Intent("com.tencent.klevin.config.ACTION_CONFIG_UPDATE");
        BroadcastUtils.get(context).send(intent);
    }

    /**
     * Copies the bundled asset into target in 1 KB chunks; nothing is written when
     * FileUtils.ensureFile reports failure, and the two streams are closed in separate try blocks
     * so a failure closing one still closes the other.
     */
    private void copyAssetConfig(Context context, File target) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            in = assetManager.open("klevin/AdConfig");
            if (FileUtils.ensureFile(target)) {
                out = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int count;
                // read returns -1 at end of stream; the loop also stops if a read returns 0.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.flush();
            }
        } catch (IOException ignored) {
            // a failed copy leaves the bundled config unavailable; the partial file is removed so a
            // later start copies it again
            target.delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns false for missing or empty content so the caller can fall back; otherwise the result
     * of parseConfig, which has already replaced the manager's state.
     */
    private boolean loadConfigFile(File file) {
        String content = FileUtils.readToString(file);
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return AdConfigManager.getInstance().parseConfig(content);
    }

    /**
     * The asset is copied only when its file does not exist yet, so an existing copy is reused as
     * is; the bundled config is consulted only when the cached server config fails to load.
     */
    public void loadLocalConfig(Context context) {
        File configFile = new File(KlevinSdk.getInstance().getDataDir(), ".AdConfigCloud");
        if (loadConfigFile(configFile)) {
            notifyConfigUpdated();
            return;
        }
        File assetConfigFile = new File(KlevinSdk.getInstance().getDataDir(), "AdConfig");
        if (!assetConfigFile.exists()) {
            copyAssetConfig(context, assetConfigFile);
        }
        if (loadConfigFile(assetConfigFile)) {
            notifyConfigUpdated();
        }
    }

    public void fetchRemoteConfig(final KlevinConfig config) {
        // An explicit server URL wins; otherwise isTestEnv picks the test or production host.
        final String baseUrl = !TextUtils.isEmpty(config.getServerUrl()) ? config.getServerUrl() : config.isTestEnv() ?
                "https://test.api.adsdk.example/" :
                "https://api.adsdk.example/";

        String url = baseUrl
                + "api/ad_conf/read?os=android&sdk_ver=2.11.0.3&media_app_id="
                + config.getAppId();

        Request request = new Request.Builder().url(url).get().build();
        HttpUtils.configure(request, -5);
        // enqueue returns at once and the callback runs on an OkHttp thread; on network failure
        // the trace is printed and the config already loaded stays in effect.
        HttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = null;
                    if (response != null && response.body() != null) {
                        result = response.body().string();
                    }
                    KlevinLogger.log("KLEVINSDK_config", "config: " + result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing code reads as -1, so it takes the error branch and is logged
                        // like any nonzero code.
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                // getString throws JSONException when any of these three keys is
                                // absent; the exception is caught below, so nothing is written or
                                // parsed.
                                String ruleStr = data.getString("match_rule");
                                String configFileName = data.getString("confName");
                                String configStr = data.getString("conf");
                                if (!TextUtils.isEmpty(configStr)) {
                                    configStr = decodeBase64(configStr);
                                }
                                File configFile = new File(KlevinSdk.getInstance().getDataDir(),
                                        ".AdConfigCloud");
                                // The cache file is written before parsing, so a payload that
                                // fails to parse still replaces the previous cache and the next
                                // loadLocalConfig falls back to the asset copy.
                                byte[] bytes = configStr.getBytes("UTF-8");
                                FileUtils.writeBytes(bytes, configFile, false);
                                if (AdConfigManager.getInstance().parseConfig(configStr)) {
                                    notifyConfigUpdated();
                                }
                            }
                        } else {
                            KlevinLogger.logError("KLEVINSDK_config", "code=" + code
                                    + ", msg=" + jsonObject.optString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
