/*
 * Unit tests for four JS bridge handlers: events, installed-app check, report and performance.
 * send wraps a data string in a BridgeMessage, clears earlier replies and calls the handler. It
 * then idles the main looper so posted replies run, and parses the first reply as JSON, returning
 * null when there was none. setUp builds a parsed AdInfo for a template-104 ad with package
 * com.example.demogame, which the ad-bound handlers use.
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.loader.StubAds;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.webview.bridge.handler.BridgeHandler;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.LogEndpoints;

@RunWith(RobolectricTestRunner.class)
public class JsHandlersTest {
    private final List<Object> replies = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private AdInfo adInfo;

    @Before
    public void setUp() throws Exception {
        SdkTestHelper.init();
        StubAds.setSdkField("context", RuntimeEnvironment.getApplication());
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.template = 104;
        ad.creativeUrl = "http://127.0.0.1/creative.png";
        ad.appPackageName = "com.example.demogame";
        adInfo = new AdInfo("req-js", 30001, ad);
        adInfo.parse();
    }

    private JSONObject send(BridgeHandler handler, String data) throws Exception {
        BridgeMessage message = new BridgeMessage();
        message.data = data;
        replies.clear();
        handler.handle(null, message, null, replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means the handler sent no reply at all, which is how the tests detect
        // rejected input.
        return replies.isEmpty() ? null : new JSONObject(replies.get(0).toString());
    }

    @Test
    public void eventsAreDispatchedToTheAdEventHandler() throws Exception {
        // The callback records the event type followed by its para object as text, such as
        // ad_click{"x":1}.
        EventsJsHandler handler = new EventsJsHandler((event, result) -> seen.add(event.getType() + event.getParam()));
        JSONObject reply = send(handler, "{\"type\":\"ad_click\",\"para\":{\"x\":1}}");
        assertEquals(Collections.singletonList("ad_click{\"x\":1}"), seen);
        assertEquals(0, reply.getInt("code"));
        assertEquals("ad_click success", reply.getString("msg"));
        // A message without a type gets no reply and is not dispatched, so seen still has one
        // entry.
        assertEquals(null, send(handler, "{\"para\":{}}"));
        assertEquals(1, seen.size());
        // With no event handler the reply still comes, carrying "handler not found".
        assertEquals("handler not found", send(new EventsJsHandler(null), "{\"type\":\"ad_show\"}").getString("msg"));
    }

    @Test
    public void isAppInstalledAnswersForTheAdsPackage() throws Exception {
        IsAppInstalledHandler handler = new IsAppInstalledHandler(adInfo);
        // Without pkg_name the ad's own package is checked, which is not installed yet.
        assertEquals(0, send(handler, "{}").getJSONObject("para").getInt("is_installed"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.demogame";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertEquals(1, send(handler, "{}").getJSONObject("para").getInt("is_installed"));
        // An explicit pkg_name takes the place of the ad's package, and com.other is not
        // installed.
        assertEquals(0, send(handler, "{\"pkg_name\":\"com.other\"}").getJSONObject("para").getInt("is_installed"));
        assertEquals(null, send(handler, "not json"));
    }

    @Test
    public void reportIsUploadedAtOnceWithTheAdsTemplate() throws Exception {
        // The reply comes back before upload. The test then waits for the record to reach the log
        // endpoint.
        JSONObject reply = send(new ReportJsHandler(adInfo), "{\"cmd\":\"web_render\",\"code\":2,\"param\":{\"a\":1}}");
        assertEquals("report success", reply.getString("msg"));
        StubAds.await(() -> {
            for (Logreport.MsgItem item : LogEndpoints.received) {
                if ("web_render".equals(item.cmd)) {
                    // Module InterstitialAD comes from the ad, the numeric code arrives as the
                    // string "2", and param is sent as JSON text.
                    return "InterstitialAD".equals(item.module) && "2".equals(item.resultCode) && "{\"a\":1}".equals(item.param);
                }
            }
            return false;
        });
        // Malformed JSON gets no reply.
        assertEquals(null, send(new ReportJsHandler(adInfo), "["));
    }

    @Test
    public void performanceDataReachesTheCallback() throws Exception {
        List<Map<String, Integer>> reports = new ArrayList<>();
        PerformanceJsHandler handler = new PerformanceJsHandler(adInfo, (data, raw) -> reports.add(data));
        JSONObject reply = send(handler, "{\"data\":[{\"key\":\"fp\",\"value\":12},{\"key\":\"load\",\"value\":30}]}");
        assertEquals(0, reply.getInt("code"));
        // Each data entry's key and value become one map entry.
        assertEquals("{fp=12, load=30}", reports.get(0).toString());
        // Non-JSON input gets no reply and does not reach the callback, so there is still one
        // report.
        assertEquals(null, send(handler, "x"));
        assertEquals(1, reports.size());
    }
}
