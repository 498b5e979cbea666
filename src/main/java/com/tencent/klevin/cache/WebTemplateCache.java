/*
 * Keeps ad HTML templates in an in-memory map keyed by URL and in a database table, and delivers
 * them through TemplateCallback. loadWebTemplate and loadEndcardTemplate first use content
 * embedded in the ad. Otherwise loadTemplate checks memory and then reads the database on an
 * executor thread. loadWebTemplateFromUrl downloads through ResourceDownloader instead. On success
 * TemplateDownloadCallback answers the caller, saves the content under the URL's existing row id,
 * refreshes the map and reports timing. Content is written to the database as Base64 of its UTF-8
 * bytes, so each database read is decoded by decodeTemplate.
 */
package com.tencent.klevin.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.CachedResource;
import com.tencent.klevin.core.db.CachedResourceTable;
import com.tencent.klevin.e.database.BaseDao;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ExecutorManager;
import com.tencent.klevin.utils.JsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTemplateCache {

    /**
     * Synchronized so that reads and the writes made from the executor task and download callbacks
     * do not corrupt the map; nothing here evicts entries.
     */
    private Map<String, CachedResource> templates = Collections.synchronizedMap(new LinkedHashMap<String, CachedResource>());
    private ResourceDownloader downloader = new ResourceDownloader();

    private WebTemplateCache() {
    }

    /**
     * 获取单例的对象
     *
     * @return 单例对象
     */
    public static WebTemplateCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取模版内容
     *
     * @param url 模版资源URL地址
     * @return 返回模版内容
     */
    public String getTemplateContent(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Looks only in memory; unlike loadTemplate it never reads the database.
        if (templates.containsKey(url)) {
            CachedResource info = templates.get(url);
            if (info != null) {
                return info.getContent();
            }
        }

        return null;
    }

    /**
     * 缓存网页模版
     *
     * @param templateInfo 网页模版信息
     */
    private void cacheTemplate(CachedResource templateInfo) {
        // Empty templates are never cached, so a later miss goes back to the database or the
        // network.
        if (templateInfo == null || TextUtils.isEmpty(templateInfo.getContent())) {
            return;
        }

        // A later template for the same URL replaces the earlier one.
        templates.put(templateInfo.getUrl(), templateInfo);
    }

    /**
     * 保存模版
     *
     * @param templateInfo  网页模版对象
     *
     */
    private void saveTemplate(CachedResource templateInfo) {

        if (templateInfo == null) {
            return;
        }

        AdDatabaseHelper dbHelper = AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext());
        if (dbHelper != null) {
            BaseDao templateTable = dbHelper.getCachedResourceTable();
            if (templateTable != null) {
                // The database holds Base64 text rather than raw HTML; decodeTemplate reverses
                // this on read.
                CachedResource encodedTemplate = encodeTemplate(templateInfo);
                templateTable.saveOrUpdate(encodedTemplate);
                // If the saved copy carries a row id, it is copied back so the in-memory entry
                // matches the row and getTemplateId can skip the database next time.
                if (encodedTemplate != null && encodedTemplate.getId() != -1) {
                    templateInfo.setId(encodedTemplate.getId());
                }
            }
        }
    }

    /**
     * 加载模板
     *
     * @param ad AdInfo 对象
     * @param callback 加载回调
     */
    public void loadEndcardTemplate(AdInfo ad, TemplateCallback callback) {
        if (ad == null) {
            notifyFailed(callback);
            return;
        }

        // Content embedded in the ad takes priority over any URL; here the callback is called
        // directly, so it must not be null.
        String content = ad.getEndcardTemplate();
        if (!TextUtils.isEmpty(content)) {
            callback.onSuccess(content);
            return;
        }

        String url = ad.getEndcardTemplateUrl();
        loadTemplate(url, callback);
    }

    /**
     * 加载模板
     *
     * @param url 模板资源URL
     * @param callback 加载回调
     */
    public void loadTemplate(final String url, final TemplateCallback callback) {

        if (TextUtils.isEmpty(url)) {
            notifyFailed(callback);
            return;
        }

        // A memory hit answers synchronously on the caller's thread; otherwise the answer comes
        // later from the executor thread.
        CachedResource cachedInfo = getCachedTemplate(url);
        if (cachedInfo != null && !TextUtils.isEmpty(cachedInfo.getContent())) {
            notifySuccess(cachedInfo.getContent(), callback);
            return;
        }

        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the database is consulted here, with no download, so a template that
                    // was never saved ends in onFailed.
                    CachedResource templateInfo = fetchTemplate(url);
                    if (templateInfo != null && !TextUtils.isEmpty(templateInfo.getContent())) {
                        cacheTemplate(templateInfo);
                        notifySuccess(templateInfo.getContent(), callback);
                    } else {
                        notifyFailed(callback);
                    }
                } catch (Throwable throwable) {
                    // Any throwable, including one from decoding, is reported and turned into
                    // onFailed so the caller still gets an answer.
                    KlevinManager.reportException(throwable);
                    notifyFailed(callback);
                }
            }
        });
    }

    private CachedResource getCachedTemplate(String url) {
        if (!templates.containsKey(url)) {
            return null;
        }

        return templates.get(url);
    }

    /**
     * Looks up the existing row id for a URL, in memory first and then in the database, so a new
     * download updates that row; -1 means there is none.
     */
    private int getTemplateId(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        CachedResource info = getCachedTemplate(url);
        if (info != null && info.getId() != -1) {
            return info.getId();
        }

        // The whole stored template is read and decoded just to learn its id.
        CachedResource savedTemplate = fetchTemplate(url);
        if (savedTemplate != null) {
            return savedTemplate.getId();
        }

        return -1;
    }

    private static CachedResource encodeTemplate(CachedResource templateInfo) {
        if (templateInfo == null || templateInfo.getContent() == null) {
            return null;
        }
        CachedResource result = null;
        try {
            String content = Base64.encodeToString(templateInfo.getContent().getBytes("UTF-8"), Base64.DEFAULT);
            // Id, URL, etag and size are copied unchanged; only the content is re-encoded.
            result = new CachedResource(templateInfo.getId(), templateInfo.getUrl(), content, templateInfo.getEtag(), templateInfo.getContentSize());
        } catch (UnsupportedEncodingException e) {
            KlevinLogger.error("KLEVINSDK_webAd", "newBase64WebTemplateInfo failed, UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    private CachedResource fetchTemplate(String url) {
        AdDatabaseHelper dbHelper = AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext());
        if (dbHelper != null) {
            CachedResourceTable templateTable = dbHelper.getCachedResourceTable();
            if (templateTable != null) {
                // When no row matches, decodeTemplate turns the null into a null result.
                CachedResource savedTemplate = templateTable.findByUrl(url);
                return decodeTemplate(savedTemplate);
            }
        }
        return null;
    }

    private static CachedResource decodeTemplate(CachedResource templateInfo) {
        if (templateInfo == null || templateInfo.getContent() == null) {
            return null;
        }

        CachedResource result = null;
        try {
            byte[] originBytes = Base64.decode(templateInfo.getContent(), Base64.DEFAULT);
            String decodeContent = new String(originBytes, "UTF-8");
            result = new CachedResource(templateInfo.getId(), templateInfo.getUrl(), decodeContent, templateInfo.getEtag(), templateInfo.getContentSize());
        } catch (UnsupportedEncodingException e) {
            KlevinLogger.error("KLEVINSDK_webAd", "newWebTemplateInfo failed, UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    private static CachedResource toTemplateInfo(DownloadResult resourceResult) {
        if (resourceResult == null) {
            return null;
        }

        // Built without a row id; onDownloadSuccess adds one when the URL already has a row.
        CachedResource templateInfo = new CachedResource(resourceResult.getUrl(), resourceResult.getContent(), resourceResult.getEtag());
        templateInfo.setContentSize(resourceResult.getSize());
        return templateInfo;
    }

    private static void notifySuccess(String content, TemplateCallback callback) {
        if (callback != null) {
            callback.onSuccess(content);
        }
    }

    private static void notifyFailed(TemplateCallback callback) {
        if (callback != null) {
            callback.onFailed();
        }
    }

    /**
     * 通过URL地址加载网页模版
     *
     * @param templateUrl 网页模版资源URL地址
     * @param requestId 上报使用的请求ID
     * @param position 上报使用的广告位
     * @param callback 获取回调
     */
    public void loadWebTemplateFromUrl(String templateUrl, String requestId, Sspservice.Position position, final TemplateCallback callback) {
        if (TextUtils.isEmpty(templateUrl)) {
            notifyFailed(callback);
            return;
        }

        // Every outcome, including a hit in the downloader's own cache, reaches the caller through
        // TemplateDownloadCallback, which also sends the reports.
        downloader.download(templateUrl, null, new TemplateDownloadCallback(templateUrl, requestId, position, callback));
    }

    /**
     * 获取模版内容
     *
     * @param ad AdInfo 对象
     * @param callback WebTemplate 内容获取回调
     */
    public void loadWebTemplate(AdInfo ad, TemplateCallback callback) {

        if (ad == null) {
            notifyFailed(callback);
            return;
        }

        String content = ad.getWebTemplate();
        if (!TextUtils.isEmpty(content)) {
            // As in loadEndcardTemplate, embedded content wins and the callback must not be null.
            callback.onSuccess(content);
            return;
        }

        String url = ad.getWebTemplateUrl();
        loadTemplate(url, callback);
    }

    /**
     * 模版获取结果回调
     */
    public interface TemplateCallback {
        void onFailed();

        void onSuccess(String content);
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call; class initialization makes this thread-safe
         * without locking.
         */
        private static final WebTemplateCache INSTANCE = new WebTemplateCache();
    }

    /**
     * Links one download to one TemplateCallback and to LogReporter events that carry the request
     * id and position. A new instance is made per loadWebTemplateFromUrl call, so startTime
     * belongs to a single download.
     */
    private class TemplateDownloadCallback implements ResourceDownloader.DownloadCallback {
        private TemplateCallback callback;
        private long startTime;
        private String templateUrl;
        private String requestId;
        private Sspservice.Position position;

        private TemplateDownloadCallback(String templateUrl, String requestId, Sspservice.Position position, TemplateCallback callback) {
            this.templateUrl = templateUrl;
            this.requestId = requestId;
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void onDownloadStart() {
            // Kept so onDownloadSuccess can report elapsed milliseconds; for example, a start at
            // 1000 and an end at 1350 gives a cost of 350.
            startTime = System.currentTimeMillis();
            String extMsg = JsonBuilder.create()
                    .put("material_url", templateUrl)
                    .toString();
            LogReporter.reportSync("WebDownload", requestId, "web_download_request",
                    0, "", extMsg,
                    0, "", "start", position, 0);
        }

        @Override
        public void onDownloadSuccess(DownloadResult result) {
            final long endTime = System.currentTimeMillis();
            final int cost = (int) (endTime - startTime);

            if (callback != null) {
                // The caller is answered before the template is persisted.
                callback.onSuccess(result.getContent());
            }

            KlevinLogger.debug("KLEVINSDK_webAd", "onGetResourceSuccess templateUrl: " + result.getUrl());

            CachedResource templateInfo = toTemplateInfo(result);
            // Reusing the URL's existing row id makes saveOrUpdate target that row.
            int templateId = getTemplateId(result.getUrl());
            if (templateId != -1) {
                templateInfo.setId(templateId);
            }
            // Saving before caching lets the cached object carry the id that saveTemplate copies
            // back.
            saveTemplate(templateInfo);
            cacheTemplate(templateInfo);

            JSONObject ext = new JSONObject();
            try {
                ext.put("material_url", templateUrl);
                ext.put("material_size", result.getSize());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogReporter.reportSync("WebDownload", requestId, "web_download_success",
                    0, "", ext.toString(),
                    0, "", "success", position, cost);
        }

        @Override
        public void onDownloadFailed(int errorCode, String errorMsg, String detail) {
            KlevinLogger.debug("KLEVINSDK_webAd", "onGetResourceFailed templateUrl: " + templateUrl);
            if (callback != null) {
                callback.onFailed();
            }
            JsonBuilder builder = JsonBuilder.create()
                    .put("material_url", templateUrl);
            // The extra message is added only when the downloader supplies detail.
            if (detail != null) {
                builder.put("extra_msg", detail);
            }
            LogReporter.reportSync("WebDownload", requestId, "web_download_fail",
                    errorCode, errorMsg, builder.toString(),
                    0, "", "error", position, 0);
        }

        @Override
        public void onResourceFromCache(DownloadResult result) {
            if (callback != null) {
                callback.onSuccess(result.getContent());
            }
            KlevinLogger.debug("KLEVINSDK_webAd", "onGetResourceFromCache templateUrl: " + result.getUrl());
        }

        @Override
        public String getContentType() {
            return "text/html";
        }
    }
}
