/*
 * One ad from the ad server, wrapped with the state the SDK adds after loading. parse must run
 * first: it checks for a creative URL and derives the image info, the optional interactive card
 * and the local file path that the caching methods use. cacheAd and cacheICardMaterial download
 * material on the shared executor into the SDK data directory. trackingEvent and sendBidResult
 * fill macros into the ad's links and fire them asynchronously through the HTTP client. The object
 * is passed between components as a Parcelable, whose write and read orders must match field for
 * field.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.config.adsettings.AdConfigManager;
import com.tencent.klevin.core.http.HttpClient;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.ExecutorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 一条广告：由广告服务器返回的 Ad 解析而来，在各模块与页面间传递
 */
public class AdInfo implements Parcelable {

    private static final String TAG = "KLEVINSDK_adInfo";

    private final String requestId;
    private final long posId;
    private final Sspservice.Ad ad;
    private final Sspservice.Position position;
    /**
     * Fresh for each object; only its request start, response and show times survive parceling.
     */
    private AdStat adStat = new AdStat();
    private AdImageInfo imageInfo;
    private ICardInfo iCardInfo;
    /**
     * Set when the object is built and restored from the parcel, so expiry counts from the
     * original load.
     */
    private long loadTime = System.currentTimeMillis();
    private boolean present;
    /**
     * -1 until setWinPrice is called.
     */
    private int winPrice = -1;
    private String webTemplate;
    private String endcardTemplate;
    private String webTemplateUrl;
    private String creativeLocalFile;

    /**
     * The position is built here for one ad at this object's position id; ad may be null, which
     * parse reports as a failure.
     */
    public AdInfo(String requestId, long posId, Sspservice.Ad ad) {
        this.requestId = requestId;
        this.posId = posId;
        this.ad = ad;
        position = new Sspservice.Position();
        position.posId = posId;
        position.adCount = 1;
    }

    /**
     * 解析广告数据
     *
     * @return 素材可用时返回 true
     */
    public boolean parse() {
        // Returns false before touching any derived field, so imageInfo, iCardInfo and
        // creativeLocalFile keep their earlier values, which are null for a new object.
        if (ad == null || TextUtils.isEmpty(ad.creativeUrl)) {
            KlevinLogger.error(TAG, "parse ad failed, no creative");
            return false;
        }
        if (ad.image != null) {
            imageInfo = new AdImageInfo(ad.image.width, ad.image.height, ad.image.url);
        } else {
            // Without an image block the creative URL stands in, with an unknown size of 0x0.
            imageInfo = new AdImageInfo(0, 0, ad.creativeUrl);
        }
        // The card is kept only when its icon URL is non-empty, which lets cacheICardMaterial
        // derive a local path from it.
        if (ad.icard != null && !TextUtils.isEmpty(ad.icard.iconUrl)) {
            iCardInfo = new ICardInfo(ad.icard.title, ad.icard.iconUrl);
        }
        // Needs the SDK initialized, since the path lies under its data directory.
        creativeLocalFile = localFileOf(ad.creativeUrl);
        return true;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getPosId() {
        return posId;
    }

    public Sspservice.Position getPosition() {
        return position;
    }

    public AdStat getAdStat() {
        return adStat;
    }

    public long getTemplate() {
        return ad.template;
    }

    public String getCreativeId() {
        return ad.creativeId;
    }

    public String getCreativeUrl() {
        return ad.creativeUrl;
    }

    public AdImageInfo getImageInfo() {
        return imageInfo;
    }

    public int getECPM() {
        return ad.ecpm;
    }

    public String getNurl() {
        return ad.nurl;
    }

    public int getWinPrice() {
        return winPrice;
    }

    public void setWinPrice(int winPrice) {
        this.winPrice = winPrice;
    }

    public int getPromotedType() {
        return ad.promotedType;
    }

    public String getAppName() {
        return ad.appName;
    }

    public String getAppPackageName() {
        return ad.appPackageName;
    }

    public String getAppIconUrl() {
        return ad.appIconUrl;
    }

    public String getDownloadUrl() {
        return ad.downloadUrl;
    }

    public String getDownloadFileName() {
        return ad.downloadFileName;
    }

    public ICardInfo getICardInfo() {
        return iCardInfo;
    }

    public String getEndcardTemplate() {
        return endcardTemplate;
    }

    public String getEndcardTemplateUrl() {
        return ad.endcardTemplateUrl;
    }

    public String getWebTemplate() {
        return webTemplate;
    }

    public void setWebTemplate(String webTemplate) {
        this.webTemplate = webTemplate;
    }

    public String getWebTemplateUrl() {
        return webTemplateUrl;
    }

    public void setWebTemplateUrl(String webTemplateUrl) {
        this.webTemplateUrl = webTemplateUrl;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent() {
        present = true;
    }

    /**
     * 加载后超过配置的 ad_expire_time（秒）即过期
     */
    public boolean isExpire() {
        // The config value is in seconds. Example: 1800 gives 1,800,000 ms, so an ad loaded at
        // time t counts as expired from t + 1,800,001 ms on.
        long expireSeconds = AdConfigManager.getInstance().getSdkLong("ad_expire_time");
        return System.currentTimeMillis() - loadTime > expireSeconds * 1000;
    }

    public String getCreativeLocalFile() {
        return creativeLocalFile;
    }

    public boolean isCreativeFileExists() {
        // False until parse has set the path, and false while a download is still in its .tmp
        // file.
        return !TextUtils.isEmpty(creativeLocalFile) && new File(creativeLocalFile).exists();
    }

    /**
     * 下载素材到本地文件
     */
    public void cacheAd(SimpleCacheMaterialCallback callback) {
        // Needs a successful parse first, since creativeLocalFile is null before it.
        cacheFile(ad.creativeUrl, creativeLocalFile, callback);
    }

    /**
     * 下载互动卡片的图标
     */
    public void cacheICardMaterial(SimpleCacheMaterialCallback callback) {
        // With no card, the callback fails at once on the calling thread.
        if (iCardInfo == null) {
            callback.onFailed();
            return;
        }
        String file = localFileOf(iCardInfo.getIconUrl());
        // The path is stored on the card before the download starts, so it is set even if the
        // download fails.
        iCardInfo.setIconLocalFile(file);
        cacheFile(iCardInfo.getIconUrl(), file, callback);
    }

    private String localFileOf(String url) {
        File dir = new File(KlevinSdk.getInstance().getDataDir(), "material");
        // The name is the hex hash code of the URL, plus its extension when the last dot comes
        // after the last slash and the extension, dot included, is at most 5 characters. Example:
        // .../a/pic.jpeg keeps .jpeg (5 characters), .../a.b/pic gets none, and .../pic.webpx (6
        // characters) gets none.
        String name = Integer.toHexString(url.hashCode());
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/') && url.length() - dot <= 5) {
            name += url.substring(dot);
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Reports through the callback: onCached on the caller's thread when the file already exists,
     * otherwise onCached or onFailed from the executor after the download.
     */
    private void cacheFile(final String url, final String filePath, final SimpleCacheMaterialCallback callback) {
        if (new File(filePath).exists()) {
            callback.onCached(this);
            return;
        }
        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // Writing to a .tmp sibling and then renaming keeps partial downloads off the
                // final path, so the existence checks here and in isCreativeFileExists only see
                // finished files.
                File tmp = new File(filePath + ".tmp");
                try (Response response = HttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-2xx status or a missing body counts as a failure, the same as an I/O
                    // error.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("http " + response.code());
                    }
                    // Creates the material directory on first use.
                    file.getParentFile().mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("rename failed");
                    }
                } catch (Exception e) {
                    KlevinLogger.error(TAG, "cache material failed: " + url + ", " + e.getMessage());
                    // Any failure removes the partial file, so a later attempt starts fresh.
                    tmp.delete();
                    callback.onFailed();
                    return;
                }
                // Called outside the try, so an exception from onCached does not turn into
                // onFailed.
                callback.onCached(AdInfo.this);
            }
        });
    }

    /**
     * 该类型事件的跟踪链接（宏未替换）
     */
    public List<String> getTrackingUrls(int type) {
        // Returns a new list on each call with the macros still in place; null entries and null
        // URL arrays are skipped.
        List<String> urls = new ArrayList<>();
        if (ad.tracking != null) {
            for (Sspservice.Tracking tracking : ad.tracking) {
                if (tracking != null && tracking.event == type && tracking.urls != null) {
                    urls.addAll(Arrays.asList(tracking.urls));
                }
            }
        }
        return urls;
    }

    /**
     * 上报广告事件：触发该类型的跟踪链接，链接中的宏替换为对应值
     */
    public void trackingEvent(int type, Map<String, Object> macros) {
        // Each matching URL is fired separately; with no tracking list, nothing is sent.
        if (ad.tracking == null) {
            return;
        }
        for (Sspservice.Tracking tracking : ad.tracking) {
            if (tracking != null && tracking.event == type && tracking.urls != null) {
                for (String url : tracking.urls) {
                    fire(url, macros);
                }
            }
        }
    }

    /**
     * 发送竞价结果：9 竞胜（nurl），10 竞败（lurl）
     */
    public void sendBidResult(int type, Map<String, Object> macros) {
        // Type 9 uses nurl and any other value uses lurl; an empty link sends nothing.
        fire(type == 9 ? ad.nurl : ad.lurl, macros);
    }

    private void fire(String url, Map<String, Object> macros) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            if (macros != null) {
                for (Map.Entry<String, Object> entry : macros.entrySet()) {
                    // Each macro key is replaced literally by its URL-encoded value, in the map's
                    // iteration order. Example: with key __PRICE__ and value 120, ...?p=__PRICE__
                    // becomes ...?p=120; a value of a b is inserted as a+b, and a null value as
                    // null.
                    url = url.replace(entry.getKey(), URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
            final String finalUrl = url;
            // Sent asynchronously; a failure is only logged, and a response is closed unread.
            HttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    KlevinLogger.warn(TAG, "report failed: " + finalUrl + ", " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (Throwable throwable) {
            // Exceptions thrown before the request is queued, such as from URL encoding or from a
            // malformed URL when the request is built, are reported here instead of propagating.
            KlevinManager.reportException(throwable);
        }
    }

    /**
     * 素材缓存结果回调
     */
    public static abstract class SimpleCacheMaterialCallback {
        public void onCached(AdInfo adInfo) {
        }

        public void onFailed() {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read in CREATOR must follow exactly this order and these types.
        dest.writeString(requestId);
        dest.writeLong(posId);
        // The ad travels as its protobuf bytes; imageInfo, iCardInfo and creativeLocalFile are not
        // written, because parse rebuilds them on read.
        dest.writeByteArray(MessageNano.toByteArray(ad));
        dest.writeLong(loadTime);
        dest.writeInt(present ? 1 : 0);
        dest.writeInt(winPrice);
        dest.writeString(webTemplate);
        dest.writeString(webTemplateUrl);
        dest.writeLong(adStat.getRequestStartTime());
        dest.writeLong(adStat.getResponseTime());
        dest.writeLong(adStat.getShowTime());
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel source) {
            String requestId = source.readString();
            long posId = source.readLong();
            Sspservice.Ad ad;
            try {
                // Unreadable bytes fall back to an empty Ad, for which parse returns false.
                ad = MessageNano.mergeFrom(new Sspservice.Ad(), source.createByteArray());
            } catch (Exception e) {
                ad = new Sspservice.Ad();
            }
            AdInfo adInfo = new AdInfo(requestId, posId, ad);
            // parse needs the SDK initialized in the reading process, since it builds the local
            // file path under the data directory.
            adInfo.parse();
            // Overwrites the time set in the constructor with the original load time.
            adInfo.loadTime = source.readLong();
            adInfo.present = source.readInt() == 1;
            adInfo.winPrice = source.readInt();
            adInfo.webTemplate = source.readString();
            adInfo.webTemplateUrl = source.readString();
            adInfo.adStat.setRequestStartTime(source.readLong());
            adInfo.adStat.setResponseTime(source.readLong());
            adInfo.adStat.setShowTime(source.readLong());
            return adInfo;
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
