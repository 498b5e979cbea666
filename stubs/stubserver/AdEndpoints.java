/*
 * Stand-in for the ad server: decodes the SDK's SspRequestComp and answers SspResponseComp with the ads
 * that stubs/data/ads.json holds for each asked position ("{base}" in its URLs becomes this server's base URL);
 * an unknown position gets the no-ad code, a request without app id or position the invalid-request code.
 * Also the tracking (track/) and bidding notice (bid/win, bid/loss) URLs the ads name: each hit is recorded.
 */
package stubserver;

import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

class AdEndpoints {
    static final int CODE_INVALID_REQUEST = 4001;
    static final int CODE_NO_AD = 4004;

    static void register(final StubServer server) {
        server.handle("/v2/ssp/get_ads_comp", new StubServer.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, StubServer.Hit hit) throws IOException {
                Sspservice.SspRequestComp request = Sspservice.SspRequestComp.parseFrom(hit.body);
                byte[] body = MessageNano.toByteArray(answer(request, server.baseUrl()));
                StubServer.send(exchange, 200, "application/x-protobuf", body);
            }
        });
        StubServer.Endpoint ok = new StubServer.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, StubServer.Hit hit) throws IOException {
                StubServer.send(exchange, 200, "text/plain", new byte[0]);
            }
        };
        server.handle("/track/", ok);
        server.handle("/bid/", ok);
    }

    static Sspservice.SspResponseComp answer(Sspservice.SspRequestComp request, String baseUrl) throws IOException {
        Sspservice.SspResponseComp response = new Sspservice.SspResponseComp();
        response.requestId = request.requestId;
        if (request.app == null || request.app.appId == 0 || request.position == null || request.position.length == 0) {
            response.code = CODE_INVALID_REQUEST;
            response.errMsg = "invalid request";
            return response;
        }
        JSONObject positions;
        try {
            String json = new String(Files.readAllBytes(new File("stubs/data/ads.json").toPath()), "UTF-8");
            positions = new JSONObject(json.replace("{base}", baseUrl)).getJSONObject("positions");
        } catch (Exception e) {
            throw new IOException(e);
        }
        response.ticket = UUID.randomUUID().toString();
        response.posAd = new Sspservice.PosAd[request.position.length];
        for (int i = 0; i < request.position.length; i++) {
            Sspservice.Position position = request.position[i];
            Sspservice.PosAd posAd = new Sspservice.PosAd();
            posAd.posId = position.posId;
            JSONArray ads = positions.optJSONArray(String.valueOf(position.posId));
            if (ads == null || ads.length() == 0 || position.adCount <= 0) {
                posAd.code = CODE_NO_AD;
                posAd.errMsg = "no ad";
            } else {
                posAd.ad = new Sspservice.Ad[Math.min(ads.length(), position.adCount)];
                for (int k = 0; k < posAd.ad.length; k++) {
                    posAd.ad[k] = toAd(ads.optJSONObject(k));
                }
            }
            response.posAd[i] = posAd;
        }
        return response;
    }

    private static Sspservice.Ad toAd(JSONObject json) {
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.adId = json.optLong("adId");
        ad.creativeId = json.optString("creativeId");
        ad.template = json.optLong("template");
        ad.creativeUrl = json.optString("creativeUrl");
        JSONObject image = json.optJSONObject("image");
        if (image != null) {
            ad.image = new Sspservice.ImageInfo();
            ad.image.url = image.optString("url");
            ad.image.width = image.optInt("width");
            ad.image.height = image.optInt("height");
        }
        ad.videoDuration = json.optInt("videoDuration");
        ad.ecpm = json.optInt("ecpm");
        ad.nurl = json.optString("nurl");
        ad.lurl = json.optString("lurl");
        ad.promotedType = json.optInt("promotedType");
        ad.appName = json.optString("appName");
        ad.appPackageName = json.optString("appPackageName");
        ad.appIconUrl = json.optString("appIconUrl");
        ad.downloadUrl = json.optString("downloadUrl");
        ad.downloadFileName = json.optString("downloadFileName");
        JSONArray tracking = json.optJSONArray("tracking");
        if (tracking != null) {
            ad.tracking = new Sspservice.Tracking[tracking.length()];
            for (int i = 0; i < tracking.length(); i++) {
                JSONObject item = tracking.optJSONObject(i);
                JSONArray urls = item.optJSONArray("urls");
                ad.tracking[i] = new Sspservice.Tracking();
                ad.tracking[i].event = item.optInt("event");
                ad.tracking[i].urls = new String[urls.length()];
                for (int k = 0; k < urls.length(); k++) {
                    ad.tracking[i].urls[k] = urls.optString(k);
                }
            }
        }
        ad.endcardTemplate = json.optLong("endcardTemplate");
        ad.endcardTemplateUrl = json.optString("endcardTemplateUrl");
        JSONObject icard = json.optJSONObject("icard");
        if (icard != null) {
            ad.icard = new Sspservice.ICard();
            ad.icard.iconUrl = icard.optString("iconUrl");
            ad.icard.title = icard.optString("title");
            ad.icard.desc = icard.optString("desc");
            ad.icard.buttonText = icard.optString("buttonText");
        }
        ad.landingPageUrl = json.optString("landingPageUrl");
        ad.expireTime = json.optLong("expireTime");
        ad.title = json.optString("title");
        ad.description = json.optString("description");
        return ad;
    }
}
