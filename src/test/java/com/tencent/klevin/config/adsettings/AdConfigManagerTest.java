/*
 * Checks AdConfigManager's queries against configs parsed from JSON strings, both directly and
 * through the ConfigService registered in ServiceRouter. It also checks the defaults and bounds
 * used when a value is absent or out of range. tearDown reparses the saved cloud file so later
 * tests see the server's config again.
 */
package com.tencent.klevin.config.adsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {
    private final AdConfigManager manager = AdConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        SdkTestHelper.init();
    }

    @After
    public void tearDown() {
        // back to the stub server's config, which the init fetched and saved
        manager.parseConfig(FileUtils.readToString(new File(KlevinSdk.getInstance().getDataDir(), ".AdConfigCloud")));
    }

    @Test
    public void queriesAnswerFromTheParsedConfig() {
        assertTrue(manager.parseConfig("{\"klevinsdk\":{\"interstitial_web_enable\":1,\"jsbridge_url\":\"http://127.0.0.1/b.js\"},"
                + "\"ad_site_status\":{\"ad_download_diog\":1},"
                + "\"ad_strategy\":[{\"teamplate\":[104],\"skip_show_time\":7,\"click_area\":1,\"ad_download_diog\":1,"
                + "\"template_list\":[{\"template_id\":104,\"template_url\":\"http://127.0.0.1/t.html\"}]}]}"));
        // The router's ConfigService is expected to answer from the config that manager just
        // parsed.
        ConfigService service = ServiceRouter.getInstance().getService(ConfigService.class);
        assertTrue(service.getBoolean("interstitial_web_enable"));
        // ad_reward appears nowhere in this config yet reads as enabled; in the next test, with
        // ad_total_status 0, it is off.
        assertTrue(service.isEnabled("ad_reward"));
        assertEquals("http://127.0.0.1/b.js", service.getString("jsbridge_url"));
        assertEquals("http://127.0.0.1/t.html", service.getString("template_url", 104));
        // Template 301 has no strategy here, so the lookup gives an empty string rather than null.
        assertEquals("", service.getString("template_url", 301));
        assertEquals(7, manager.getStrategyInt("skip_show_time", 104));
        assertEquals(1, manager.getStrategyInt("click_area", 104));
        assertTrue(manager.isStrategySwitchOn("ad_download_diog", 104));
    }

    @Test
    public void switchesAndBoundsFallBackToTheirRules() {
        // The values are picked to reach the fallbacks: a negative skip_show_time, click_area 2
        // and splash_skip_time 0.
        assertTrue(manager.parseConfig("{\"klevinsdk\":{\"ad_total_status\":0},"
                + "\"ad_strategy\":[{\"teamplate\":[104],\"skip_show_time\":-3,\"click_area\":2,\"splash_skip_time\":0}]}"));
        assertFalse(manager.isSwitchOn("ad_reward"));
        assertFalse(manager.isSwitchOn("unknown_key"));
        // -3 comes back as 0, click_area 2 as 0, and splash_skip_time 0 as 5.
        assertEquals(0, manager.getStrategyInt("skip_show_time", 104));
        assertEquals(0, manager.getStrategyInt("click_area", 104));
        assertEquals(5, manager.getStrategyInt("splash_skip_time", 104));
        // Template 301 has no strategy, so defaults apply: a fixed click text,
        // disable_stream_video on and auto_download off.
        assertEquals("点击跳转至详情页 >", manager.getStrategyString("click_info_text", 301));
        assertTrue(manager.isStrategySwitchOn("disable_stream_video", 301));
        assertFalse(manager.isStrategySwitchOn("auto_download", 301));
        // Input that cannot be parsed makes parseConfig return false.
        assertFalse(manager.parseConfig("not json"));
    }
}
