/*
 * Abstract base for one ad request. load() checks SDK initialization and connectivity, builds a
 * protobuf request from app config, device and geo data and a single position, then POSTs it
 * asynchronously with OkHttp. The HTTP callback parses the response, stores any returned ticket,
 * and sends each outcome to a handler that logs an analytics event and either notifies the
 * listener on the main thread through notifyLoadError or passes parsed ads to the subclass's
 * onAdsLoaded. An optional wait timer, tagged with adRequest as its message token, cancels the
 * call, and both completion callbacks remove it by that token.
 */
package com.tencent.klevin.loader;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.webview.WebViewProvider;
import com.tencent.klevin.ad.impl.AdTypeUtils;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.cache.WebTemplateCache;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.service.ClientInfo;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.core.http.HttpClient;
import com.tencent.klevin.core.http.HttpUtils;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Ad;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.App;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.DeviceComp;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.GeoComp;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.PosAd;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.Position;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.SspRequestComp;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice.SspResponseComp;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.DisplayUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.PriceUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Subclasses supply onAdsLoaded and may override onTimeout; request state (sspRequest, timing)
 * lives in instance fields shared by load() and its handlers.
 */
public abstract class AdLoader {

    private final Context context;
    private final KlevinConfig config;
    /**
     * Milliseconds before the pending call is cancelled; the default 0, or any negative value,
     * schedules no timer.
     */
    private long waitTime = 0L;
    /**
     * Wall-clock time taken just before enqueue; it is also stamped on each parsed ad's stats as
     * the request start.
     */
    private long requestStartTime;
    /**
     * Elapsed milliseconds from requestStartTime to the callback, cast to int; it is set before
     * any handler runs, so every report carries it.
     */
    private int requestDuration;
    protected AdRequest adRequest;
    protected AdLoadListener<?> loadListener;
    /**
     * Bound to the main looper, so listener callbacks and the wait timer always run on the UI
     * thread.
     */
    protected Handler handler;
    /**
     * Set by load() and read by every response handler for the request id and the first position;
     * it stays null if buildSspRequest failed.
     */
    protected SspRequestComp sspRequest;

    public AdLoader(AdRequest adRequest, AdLoadListener<?> loadListener) {
        this.adRequest = adRequest;
        this.loadListener = loadListener;
        context = KlevinSdk.getInstance().getContext();
        config = KlevinSdk.getInstance().getConfig();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called on the HTTP callback thread, only with a list holding at least one ad whose parse()
     * succeeded.
     */
    abstract void onAdsLoaded(List<AdInfo> ads);

    /**
     * Runs on the main thread after the wait timer cancels a call; the base version only logs.
     */
    void onTimeout() {
        KlevinLogger.debug("KLEVINSDK_adLoad", "加载超时: " + adRequest.getAdType());
    }

    /**
     * Only Chinese and English are told apart: zh with country CN gives "zh", zh with any other
     * country (for example TW) gives "tc", en gives "en", and everything else gives "unknown".
     */
    private String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (language.toLowerCase().equals("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.toLowerCase().equals("cn")) {
                return "zh";
            }
            return "tc";
        }
        if (language.toLowerCase().equals("en")) {
            return "en";
        }
        return "unknown";
    }

    /**
     * Masks screenLayout down to its size bits; LARGE and XLARGE map to 5, and SMALL, NORMAL or
     * undefined map to 4.
     */
    private int getScreenType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int type = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (type >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 5;
        }
        return 4;
    }

    /**
     * Maps the platform's location provider names to small codes: gps 1, network 2, passive 3, and
     * any other name 0.
     */
    private int getProviderCode(String provider) {
        switch (provider) {
            case LocationManager.GPS_PROVIDER:
                return 1;
            case LocationManager.NETWORK_PROVIDER:
                return 2;
            case LocationManager.PASSIVE_PROVIDER:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns "horizontal" only when DisplayUtils.getRotation equals
     * Configuration.ORIENTATION_LANDSCAPE; every other value gives "vertical".
     */
    private String getOrientation(Context context) {
        int rotation = DisplayUtils.getRotation(context);
        return rotation == Configuration.ORIENTATION_LANDSCAPE ? "horizontal" : "vertical";
    }

    /**
     * When no ClientInfo service is registered, dc1, dc3, dc4 to dc7, dc15 and dc16 stay at their
     * proto defaults, and only the locale, screen and network fields are filled.
     */
    private DeviceComp buildDeviceComp(Context context) {
        DeviceComp device = new DeviceComp();
        ClientInfo clientInfo = ServiceRouter.getInstance().getService(ClientInfo.class);
        if (clientInfo != null) {
            device.dc1 = clientInfo.getDeviceId();
        }
        device.dc2 = getLanguageCode();
        if (clientInfo != null) {
            GeoComp geo = new GeoComp();
            Location location = clientInfo.getLocation();
            // Without a location fix, geo is still attached, with zero coordinates, provider code
            // 0 and empty country and language.
            if (location != null) {
                geo.gc1 = location.getLatitude();
                geo.gc2 = location.getLongitude();
                geo.gc3 = getProviderCode(location.getProvider());
                geo.gc4 = Locale.getDefault().getISO3Country();
                geo.gc5 = Locale.getDefault().getISO3Language();
            } else {
                geo.gc1 = 0d;
                geo.gc2 = 0d;
                geo.gc3 = 0;
                geo.gc4 = "";
                geo.gc5 = "";
            }
            device.dc3 = geo;
        }
        if (clientInfo != null) {
            device.dc4 = clientInfo.getBrand();
            device.dc5 = clientInfo.getModel();
            device.dc6 = clientInfo.getOsVersion();
            device.dc7 = clientInfo.getManufacturer();
        }
        device.dc8 = DisplayUtils.getScreenWidth(context);
        device.dc9 = DisplayUtils.getScreenHeight(context);
        device.dc10 = getOrientation(context);
        device.dc11 = NetworkUtils.getNetworkType(context);
        device.dc12 = NetworkUtils.getNetworkName(context);
        device.dc13 = getScreenType(context);
        // OAID有效时使用OAID，否则使用IMEI
        if (clientInfo != null) {
            String oaid = clientInfo.getOaid();
            // The length check means a 5-character OAID is treated as absent and the IMEI goes in
            // dc15; only one of dc15 and dc16 is ever set.
            if (!TextUtils.isEmpty(oaid) && oaid.length() >= 6) {
                device.dc16 = oaid;
            } else {
                device.dc15 = clientInfo.getImei();
            }
        }
        return device;
    }

    /**
     * Any exception while building, such as a non-numeric app id, is logged and turns into a null
     * return rather than propagating.
     */
    private SspRequestComp buildSspRequest(Context context, AdRequest adRequest) {
        SspRequestComp req = new SspRequestComp();
        try {
            App app = new App();
            // Long.parseLong throws NumberFormatException for an empty or non-numeric app id,
            // which the catch below handles.
            app.appId = Long.parseLong(config.getAppId());
            app.appVer = AppUtils.getAppVersion(context);
            app.appPkg = AppUtils.getPackageName(context);
            app.sdkVer = "2.11.0.3";
            // 1 when personalized recommendation is enabled, 2 when it is disabled.
            app.personalRecommendSwitch = config.isPersonalizeEnabled() ? 1 : 2;

            // Milliseconds times 1000, so a clock of 1,700 ms becomes the string "1700000"; the
            // same string is used as the request timestamp and as the second argument to
            // PriceUtils.encrypt.
            long timestamp = System.currentTimeMillis() * 1000;
            String timestampStr = String.valueOf(timestamp);
            DeviceComp deviceComp = buildDeviceComp(context);
            // With no stored ticket, the full device block is sent and saved. Once a ticket
            // exists, it is sent encrypted and req.device comes from DeviceUtils.cacheDevice
            // instead.
            if (TextUtils.isEmpty(DeviceUtils.getTicket())) {
                req.device = deviceComp;
                DeviceUtils.saveDevice(deviceComp);
            } else {
                req.sdkTicket = PriceUtils.encrypt(DeviceUtils.getTicket(), timestampStr);
                req.device = DeviceUtils.cacheDevice(deviceComp);
            }

            List<Position> positions = new ArrayList<>();
            Position position = new Position();
            position.posId = adRequest.getPosId();
            position.adCount = adRequest.getAdCount();
            positions.add(position);

            req.app = app;
            // Exactly one Position is ever sent, so position[0] in the handlers always refers to
            // this one.
            req.position = positions.toArray(new Position[positions.size()]);
            req.requestId = DeviceUtils.createRequestId();
            req.timestamp = timestampStr;
            return req;
        } catch (Exception ex) {
            KlevinLogger.error("KLEVINSDK_adLoad", "buildSspRequest exception: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Resolves the template URL from config by the ad's template id. The URL is stored on the ad
     * even when empty, and the fetch only happens when a URL exists.
     */
    protected void loadWebTemplate(AdInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        long template = adInfo.getTemplate();
        ConfigService service = ServiceRouter.getInstance().getService(ConfigService.class);
        String url = "";
        if (service != null) {
            url = service.getString("template_url", template);
        }
        final String finalUrl = url;
        adInfo.setWebTemplateUrl(finalUrl);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The fetch is asynchronous. On success the downloaded content is set on the ad; on
        // failure the last cached content for the URL is used, if there is any.
        WebTemplateCache.getInstance().loadWebTemplateFromUrl(finalUrl, adInfo.getRequestId(), adInfo.getPosition(), new WebTemplateCache.TemplateCallback() {
            @Override
            public void onSuccess(String webTemplate) {
                KlevinLogger.verbose("KLEVINSDK_adLoad", "onGetTemplateSuccess");
                if (adInfo != null) {
                    adInfo.setWebTemplate(webTemplate);
                }
            }

            @Override
            public void onFailed() {
                KlevinLogger.verbose("KLEVINSDK_adLoad", "onGetTemplateFailed");
                String webTemplate = WebTemplateCache.getInstance().getTemplateContent(finalUrl);
                if (!TextUtils.isEmpty(webTemplate) && adInfo != null) {
                    adInfo.setWebTemplate(webTemplate);
                }
            }
        });
    }

    /**
     * Applies one template result to every ad that shares a URL, so each distinct URL is fetched
     * only once.
     */
    private static class TemplateCacheCallback implements WebTemplateCache.TemplateCallback {

        private String templateUrl;
        private List<AdInfo> ads;

        private TemplateCacheCallback(String templateUrl, List<AdInfo> ads) {
            this.templateUrl = templateUrl;
            this.ads = ads;
        }

        private void applyWebTemplate(String webTemplate) {
            if (ads == null) {
                return;
            }
            for (AdInfo ad : ads) {
                if (ad == null) {
                    continue;
                }
                ad.setWebTemplate(webTemplate);
            }
        }

        @Override
        public void onSuccess(String webTemplate) {
            KlevinLogger.verbose("KLEVINSDK_adLoad", "onGetTemplateSuccess");
            applyWebTemplate(webTemplate);
        }

        @Override
        public void onFailed() {
            // Falls back to cached content for the URL; when nothing is cached, the ads keep
            // whatever template they already had.
            KlevinLogger.verbose("KLEVINSDK_adLoad", "onGetTemplateFailed");
            String webTemplate = WebTemplateCache.getInstance().getTemplateContent(templateUrl);
            if (TextUtils.isEmpty(webTemplate)) {
                return;
            }
            applyWebTemplate(webTemplate);
        }
    }

    /**
     * Batch form of loadWebTemplate. Ads are grouped by resolved URL; ads with no URL get an empty
     * URL set and are not fetched.
     */
    protected void cacheWebTemplates(String requestId, List<AdInfo> ads, Position position) {
        if (ads == null || ads.size() <= 0) {
            return;
        }
        // For example, three ads whose template ids resolve to URLs A, A and B give two entries,
        // {A: [ad1, ad2], B: [ad3]}, and two fetches.
        final Map<String, List<AdInfo>> adsByUrl = new HashMap<>(ads.size());
        for (AdInfo ad : ads) {
            if (ad == null) {
                continue;
            }
            long template = ad.getTemplate();
            ConfigService service = ServiceRouter.getInstance().getService(ConfigService.class);
            String url = "";
            if (service != null) {
                url = service.getString("template_url", template);
            }
            ad.setWebTemplateUrl(url);
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            if (!adsByUrl.containsKey(url)) {
                List<AdInfo> adList = new ArrayList<>();
                adList.add(ad);
                adsByUrl.put(url, adList);
            } else {
                adsByUrl.get(url).add(ad);
            }
        }
        for (String url : adsByUrl.keySet()) {
            TemplateCacheCallback callback = new TemplateCacheCallback(url, adsByUrl.get(url));
            KlevinLogger.verbose("KLEVINSDK_adLoad", "cacheWebTemplatesAsync templateUrl: " + url);
            WebTemplateCache.getInstance().loadWebTemplateFromUrl(url, requestId, position, callback);
        }
    }

    /**
     * Calls WebViewProvider.configure with the SDK context captured in the constructor.
     */
    protected void clearTemplateCache() {
        WebViewProvider.getInstance().configure(context);
    }

    /**
     * Both precondition failures report through the listener and return before any request is
     * built or a timer is scheduled.
     */
    public void load() {
        KlevinLogger.info("KLEVINSDK_adLoad", "call load ad");
        if (!KlevinSdk.getInstance().isInitialized()) {
            reportError(ErrorCode.SDK_INIT_UNINITIALIZED.code, ErrorCode.SDK_INIT_UNINITIALIZED.message);
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            reportError(ErrorCode.SDK_NETWORK_NOTREACHABLE.code, ErrorCode.SDK_NETWORK_NOTREACHABLE.message);
            return;
        }
        sspRequest = buildSspRequest(context, adRequest);
        try {
            // An explicit server URL from config takes precedence; otherwise the test or
            // production base is chosen, and the API path is appended below.
            String url = !TextUtils.isEmpty(config.getServerUrl()) ? config.getServerUrl() : (config.isTestEnv()) ?
                    "https://test.api.adserver.example/" : "https://api.adserver.example/";
            final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());

            KlevinLogger.info("KLEVINSDK_adLoad", "load ad " + adRequest.getAdType() + " sspRequest->\n" + sspRequest.toString());
            KlevinLogger.debug("KLEVINSDK_adLoad", "开始请求广告：appid=" + config.getAppId() +
                    ", requestId=" + sspRequest.requestId);
            LogReporter.report(adTypeName, sspRequest.requestId, "ssp_request", 0,
                    "", "", 0, "", "start", sspRequest.position[0], 0);
            url += "v2/ssp/get_ads_comp";
            MediaType mediaType = MediaType.parse("application/x-protobuf");
            byte[] bodyBytes = MessageNano.toByteArray(sspRequest);

            final Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(mediaType, bodyBytes))
                    .build();
            // Applied before newCall so the configured request is the one that gets sent.
            HttpUtils.configure(request, 5);
            final Call call = HttpClient.newCall(request);
            // Taken after the call is created but before enqueue, so requestDuration measures only
            // network and callback time.
            requestStartTime = System.currentTimeMillis();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestDuration = (int) (System.currentTimeMillis() - requestStartTime);
                    // Drops the pending wait timer, found by its adRequest token, so it cannot
                    // cancel an already finished call.
                    handler.removeCallbacksAndMessages(adRequest);
                    handleRequestException(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    byte[] responseBytes = null;
                    requestDuration = (int) (System.currentTimeMillis() - requestStartTime);
                    try {
                        KlevinLogger.debug("KLEVINSDK_adLoad", "接收到广告请求, code=" + response.code());
                        // The HTTP status code is only logged. Any body is parsed as a protobuf
                        // response, and only a missing body counts as a null response.
                        if (response.body() != null) {
                            responseBytes = response.body().bytes();
                        }
                        if (responseBytes == null) {
                            handleNullResponse();
                        } else {
                            SspResponseComp sspResp = SspResponseComp.parseFrom(responseBytes);
                            KlevinLogger.info("KLEVINSDK_adLoad", "ticket: " + (TextUtils.isEmpty(sspResp.ticket) ? "" : "***"));
                            // Stored before handling so the next buildSspRequest takes the ticket
                            // branch.
                            if (!TextUtils.isEmpty(sspResp.ticket)) {
                                DeviceUtils.saveTicket(sspResp.ticket);
                            }
                            handleResponse(sspResp);
                        }
                    } catch (final InterruptedIOException ex) {
                        handleInterrupted(ex);
                    } catch (final Exception ex) {
                        handleParseException(ex);
                    } finally {
                        // Runs on every path, including exceptions, so the wait timer never fires
                        // after a response has been received.
                        handler.removeCallbacksAndMessages(adRequest);
                    }
                }
            });
            // Scheduled after enqueue. setWaitTime must be called before load() for the timer to
            // exist.
            if (waitTime > 0 && handler != null) {
                KlevinLogger.info("KLEVINSDK_adLoad", "load ad waitTime: " + waitTime);
                // 等待时间到后取消请求并回调超时
                Message message = Message.obtain(handler, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cancelling makes the in-flight call end in the callbacks above with
                            // an IOException, which is reported there in addition to onTimeout.
                            if (call.isExecuted()) {
                                call.cancel();
                                onTimeout();
                            }
                        } catch (Throwable e) {
                            KlevinManager.reportException(e);
                        }
                    }
                });
                // The token lets removeCallbacksAndMessages(adRequest) find and drop this message.
                message.obj = adRequest;
                handler.sendMessageDelayed(message, waitTime);
            }
        } catch (Exception ex) {
            // Catches failures from building or sending the request, for example when sspRequest
            // is null, and reports them as an internal error.
            handler.removeCallbacksAndMessages(adRequest);
            notifyLoadError(ErrorCode.SDK_INTERNAL_ERROR.code, ErrorCode.SDK_INTERNAL_ERROR.message, ex);
        }
    }

    /**
     * 不带异常信息的错误回调
     */
    void reportError(int code, String message) {
        notifyLoadError(code, message, null);
    }

    private void handleNullResponse() {
        reportError(ErrorCode.AD_REQUEST_NULL_RESPONSE.code, ErrorCode.AD_REQUEST_NULL_RESPONSE.message);
        final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
        final String requestId = sspRequest.requestId;
        LogReporter.report(adTypeName, requestId, "ssp_fail", ErrorCode.AD_REQUEST_NULL_RESPONSE.code,
                ErrorCode.AD_REQUEST_NULL_RESPONSE.message, "", 0, "", "error", sspRequest.position[0],
                requestDuration);
    }

    /**
     * Only the exception type sets the code: SocketTimeoutException is a timeout,
     * UnknownHostException is an unknown host, ConnectException is a connect failure, and
     * everything else is a generic request failure. The report carries ex.toString() as its
     * message.
     */
    private void handleRequestException(Exception ex) {
        ErrorCode error = ErrorCode.AD_REQUEST_FAILED;
        if (ex instanceof SocketTimeoutException) {
            error = ErrorCode.AD_REQUEST_TIMEOUT;
        } else if (ex instanceof UnknownHostException) {
            error = ErrorCode.AD_REQUEST_UNKNOWN_HOST;
        } else if (ex instanceof ConnectException) {
            error = ErrorCode.AD_REQUEST_CONNECT_EXCEPTION;
        }
        notifyLoadError(error.code, error.message, ex);
        final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
        final String requestId = sspRequest.requestId;
        LogReporter.report(adTypeName, requestId, "ssp_fail", error.code,
                ex.toString(), "", 0, "", "error", sspRequest.position[0],
                requestDuration);
    }

    private void handleResponse(SspResponseComp sspResp) {
        if (sspResp == null) {
            reportError(ErrorCode.AD_REQUEST_INVALID_RESPONSE.code,
                    ErrorCode.AD_REQUEST_INVALID_RESPONSE.message);
            final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
            final String requestId = sspRequest.requestId;
            LogReporter.report(adTypeName, requestId, "ssp_fail",
                    ErrorCode.AD_REQUEST_INVALID_RESPONSE.code, ErrorCode.AD_REQUEST_INVALID_RESPONSE.message,
                    "", 0, "", "error", sspRequest.position[0],
                    requestDuration);
            return;
        }
        // Code 0 means success. Any other code and errMsg from the server are passed to the
        // listener unchanged.
        if (sspResp.code == 0) {
            handleAds(sspResp);
        } else {
            KlevinLogger.debug("KLEVINSDK_adLoad", "加载广告失败, code=" + sspResp.code);
            reportError(sspResp.code, sspResp.errMsg);
            final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
            final String requestId = sspRequest.requestId;
            LogReporter.report(adTypeName, requestId, "ssp_fail",
                    sspResp.code, sspResp.errMsg, "", 0, "", "error",
                    sspRequest.position[0], requestDuration);
        }
    }

    private void handleInterrupted(InterruptedIOException ex) {
        KlevinLogger.debug("KLEVINSDK_adLoad", "timeout interrupted, " + ex.getMessage());
        notifyLoadError(ErrorCode.AD_REQUEST_INTERRUPTED.code, ErrorCode.AD_REQUEST_INTERRUPTED.message, ex);
        final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
        final String requestId = sspRequest.requestId;
        LogReporter.report(adTypeName, requestId, "ssp_fail",
                ErrorCode.AD_REQUEST_INTERRUPTED.code, ex.toString(), "", 0, "",
                "error", sspRequest.position[0],
                requestDuration);
    }

    private void handleParseException(Exception ex) {
        notifyLoadError(ErrorCode.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.code,
                ErrorCode.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.message, ex);
        final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
        final String requestId = sspRequest.requestId;
        LogReporter.report(adTypeName, requestId, "ssp_fail",
                ErrorCode.AD_REQUEST_RESPONSE_PARSE_EXCEPTION.code, ex.toString(), "",
                0, "", "error", sspRequest.position[0],
                requestDuration);
    }

    /**
     * Partial success is possible. With two PosAd entries, the first with code 3 and the second
     * holding one valid ad, the listener gets one onAdLoadError and then onAdsLoaded with one ad.
     */
    private void handleAds(SspResponseComp sspResp) {
        if (sspResp == null) {
            return;
        }
        if (sspResp.posAd == null || sspResp.posAd.length <= 0) {
            reportError(ErrorCode.AD_REQUEST_NOADRESPONSE.code, ErrorCode.AD_REQUEST_NOADRESPONSE.message);
            return;
        }
        List<AdInfo> ads = new ArrayList<>();
        for (PosAd posAd : sspResp.posAd) {
            // Protobuf nano repeated fields default to empty arrays, so posAd.ad has a length to
            // check here.
            if (posAd == null || posAd.code != 0 || posAd.ad.length == 0) {
                reportError(ErrorCode.AD_REQUEST_NOADRESPONSE.code, ErrorCode.AD_REQUEST_NOADRESPONSE.message);
                continue;
            }
            for (Ad ad : posAd.ad) {
                if (ad == null) {
                    continue;
                }
                AdInfo adInfo = new AdInfo(sspResp.requestId, posAd.posId, ad);
                // An ad that fails parse() reports a parse error but does not stop the remaining
                // ads.
                if (adInfo.parse()) {
                    ads.add(adInfo);
                    adInfo.getAdStat().setRequestStartTime(requestStartTime);
                    // Response time is derived as start plus duration, for example 1000 + 250 =
                    // 1250.
                    adInfo.getAdStat().setResponseTime(requestStartTime + requestDuration);
                } else {
                    reportError(ErrorCode.AD_REQUEST_PARSEDATA_FAIL.code,
                            ErrorCode.AD_REQUEST_PARSEDATA_FAIL.message);
                }
            }
        }
        // The success event and onAdsLoaded happen only when at least one ad parsed.
        if (ads.size() > 0) {
            final String adTypeName = AdTypeUtils.toAdTypeName(adRequest.getAdType());
            final String requestId = sspRequest.requestId;
            LogReporter.report(adTypeName, requestId, "ssp_success", 0, "", "", 0,
                    "", "success", sspRequest.position[0], requestDuration);
            onAdsLoaded(ads);
        }
    }

    /**
     * Posts to the main looper whatever thread calls it, and any exception thrown by the listener
     * is caught and reported instead of crashing.
     */
    void notifyLoadError(final int code, final String message, final Exception ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    KlevinLogger.debug("KLEVINSDK_adLoad", message + ", " + (ex != null ? ex.getMessage() : ""));
                    if (loadListener != null) {
                        loadListener.onAdLoadError(code, message);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    /**
     * Only affects load() calls made after this; 0 disables the timer.
     */
    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }
}
