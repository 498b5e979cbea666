/*
 * Checks what one SDK init through SdkTestHelper leaves behind: an initialized singleton, a
 * registered ConfigService, a readable report-record table, a config file in the data directory,
 * and remote config fetched from the stub server.
 */
package com.tencent.klevin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.core.db.AdDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KlevinSdkTest {

    @Test
    public void initWiresServicesTablesAndConfig() throws Exception {
        final StubServer server = SdkTestHelper.init();
        KlevinSdk sdk = KlevinSdk.getInstance();
        assertTrue(sdk.isInitialized());
        final ConfigService config = ServiceRouter.getInstance().getService(ConfigService.class);
        assertNotNull(config);
        assertNotNull(AdDatabaseHelper.getInstance(sdk.getContext()).getReportRecordTable().queryAll());
        // local config first (a cloud file or the bundled asset), then the remote one from the stub server
        assertTrue(new File(sdk.getDataDir(), "AdConfig").isFile() || new File(sdk.getDataDir(), ".AdConfigCloud").isFile());
        // This URL contains the stub server's base URL, whose port is assigned at start, so it
        // came from the remote config fetch.
        assertEquals(server.baseUrl() + "files/template.html", config.getString("template_url", 104));
        // The first config request's query carries the platform, the SDK version and the app id
        // 10000 that SdkTestHelper set.
        assertEquals("os=android&sdk_ver=2.11.0.3&media_app_id=10000", server.hits("/api/ad_conf/read").get(0).query);
    }
}
