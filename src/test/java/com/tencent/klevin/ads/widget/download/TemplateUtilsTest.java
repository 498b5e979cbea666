/*
 * Checks that TemplateUtils builds template parameters from a parsed AdInfo, adding the icard icon
 * only when the ad has one, and that it fills placeholders in a template string.
 */
package com.tencent.klevin.ads.widget.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TemplateUtilsTest {

    @Test
    public void paramsCarryTheAdsUrlsAndIcardIcon() throws Exception {
        SdkTestHelper.init();
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.template = 104;
        ad.creativeUrl = "http://127.0.0.1/c.png";
        ad.appIconUrl = "http://127.0.0.1/app.png";
        AdInfo adInfo = new AdInfo("req", 30001, ad);
        // Parameters are built from the parsed ad, and the template URL set here comes out as
        // template_url.
        adInfo.parse();
        adInfo.setWebTemplateUrl("http://127.0.0.1/t.html");
        JSONObject params = TemplateUtils.buildTemplateParams(adInfo).build();
        assertEquals(104, params.getLong("template"));
        assertEquals("http://127.0.0.1/t.html", params.getString("template_url"));
        assertEquals("http://127.0.0.1/c.png", params.getString("creative_url"));
        assertEquals("http://127.0.0.1/app.png", params.getString("app_icon_url"));
        // The ad has no icard yet, so the key is left out entirely rather than set to an empty
        // value.
        assertFalse(params.has("icard_icon_url"));

        ad.icard = new Sspservice.ICard();
        ad.icard.iconUrl = "http://127.0.0.1/i.png";
        // The ad is parsed again after the icard is added, and the next build then carries its
        // icon.
        adInfo.parse();
        assertEquals("http://127.0.0.1/i.png", TemplateUtils.buildTemplateParams(adInfo).build().getString("icard_icon_url"));
    }

    @Test
    public void placeholdersAreReplacedEverywhereAndEmptyKeysSkipped() {
        Map<String, String> holders = new HashMap<>();
        holders.put("{A}", "1");
        // An empty key must be skipped. Java's String.replace with an empty target inserts the
        // replacement between every character, turning "{A}" into "x{xAx}x".
        holders.put("", "x");
        // Every occurrence is replaced, not just the first.
        assertEquals("<p>1 and 1</p>", TemplateUtils.replacePlaceholders("<p>{A} and {A}</p>", holders));
        assertEquals("", TemplateUtils.replacePlaceholders("", holders));
        // Without a matching holder the placeholder text stays as it is.
        assertEquals("{A}", TemplateUtils.replacePlaceholders("{A}", new HashMap<String, String>()));
    }
}
