/*
 * Checks how AdConfigLoader applies config. loadLocalConfig reads the cloud file saved in the data
 * dir, or else a copy of the bundled AdConfig asset. fetchRemoteConfig asks the server, saves the
 * answer to the cloud file and applies it. Each applied config is counted by a receiver registered
 * for the config-update broadcast, and the template URL for template 104 shows which config is
 * live. setUp deletes both files so each test starts from the asset. tearDown fetches the server
 * config again and waits for its broadcast, so later tests see that config.
 */
package com.tencent.klevin.config.adsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.utils.BroadcastUtils;
import com.tencent.klevin.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdConfigLoaderTest {
    /**
     * The template URL that the bundled asset gives for template 104.
     */
    private static final String BUNDLED_TEMPLATE = "https://static.adsdk.example/templates/template.html";
    private StubServer server;
    private Context context;
    private File cloudFile;
    private File assetFile;
    /**
     * Counts config-update broadcasts; atomic so the await lambdas see the receiver's increments.
     */
    private final AtomicInteger updates = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updates.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        context = KlevinSdk.getInstance().getContext();
        cloudFile = new File(KlevinSdk.getInstance().getDataDir(), ".AdConfigCloud");
        assetFile = new File(KlevinSdk.getInstance().getDataDir(), "AdConfig");
        cloudFile.delete();
        assetFile.delete();
        BroadcastUtils.get(context).register(receiver, new IntentFilter("com.tencent.klevin.config.ACTION_CONFIG_UPDATE"));
    }

    @After
    public void tearDown() throws Exception {
        // back to the stub server's config, as the init left it
        int before = updates.get();
        // The count is compared with the value taken just before, so only a broadcast that follows
        // this fetch ends the wait.
        new AdConfigLoader().fetchRemoteConfig(KlevinSdk.getInstance().getConfig());
        SdkTestHelper.await(() -> updates.get() > before);
        BroadcastUtils.get(context).unregister(receiver);
    }

    private static String template() {
        // Reads template_url from the strategy for template 104, the value each config in these
        // tests sets.
        return AdConfigManager.getInstance().getStrategyString("template_url", 104);
    }

    @Test
    public void localConfigComesFromTheCloudFileElseTheCopiedAsset() throws Exception {
        new AdConfigLoader().loadLocalConfig(context);
        // With no cloud file present, the asset is expected to be copied into the data dir.
        assertTrue(assetFile.isFile());
        assertEquals(BUNDLED_TEMPLATE, template());
        assertTrue(SdkTestHelper.await(() -> updates.get() == 1));

        // A minimal config whose only strategy maps template 104 to a new URL; written as the
        // cloud file, it must win over the asset.
        String cloud = "{\"ad_strategy\":[{\"teamplate\":[104],\"template_list\":[{\"template_id\":104,\"template_url\":\"http://127.0.0.1/cloud.html\"}]}]}";
        FileUtils.writeBytes(cloud.getBytes("UTF-8"), cloudFile, false);
        new AdConfigLoader().loadLocalConfig(context);
        assertEquals("http://127.0.0.1/cloud.html", template());
        // Each local load that applies a config sends one broadcast, so the count goes from 1 to
        // 2.
        assertTrue(SdkTestHelper.await(() -> updates.get() == 2));
    }

    @Test
    public void remoteConfigIsFetchedSavedAndBroadcast() throws Exception {
        new AdConfigLoader().loadLocalConfig(context);
        assertTrue(SdkTestHelper.await(() -> updates.get() == 1));
        // The server's config points template 104 at its own template.html and contains "stub-2",
        // which the saved cloud file must then hold.
        new AdConfigLoader().fetchRemoteConfig(KlevinSdk.getInstance().getConfig());
        assertTrue(SdkTestHelper.await(() -> updates.get() == 2));
        assertEquals(server.baseUrl() + "files/template.html", template());
        assertTrue(FileUtils.readToString(cloudFile).contains("\"stub-2\""));
    }

    @Test
    public void badConfigsAreNotApplied() throws Exception {
        // an unreadable cloud file: the bundled asset is used
        FileUtils.writeBytes("not json".getBytes("UTF-8"), cloudFile, false);
        // The cloud file is not JSON, so the asset's config is expected to be applied and
        // broadcast once.
        new AdConfigLoader().loadLocalConfig(context);
        assertEquals(BUNDLED_TEMPLATE, template());
        assertTrue(SdkTestHelper.await(() -> updates.get() == 1));
        // a server answer with a non-zero code changes nothing
        int hits = server.hits("/api/ad_conf/read").size();
        // This request, built with an empty appId, is the one the server answers with a non-zero
        // code; the count, template and cloud file must stay as they were.
        new AdConfigLoader().fetchRemoteConfig(new KlevinConfig.Builder().appId("").serverUrl(server.baseUrl()).build());
        // A new hit on the endpoint shows the fetch went out before the checks run.
        assertTrue(SdkTestHelper.await(() -> server.hits("/api/ad_conf/read").size() > hits));
        // No broadcast is expected, so there is nothing to wait for; a fixed pause and a drained
        // main looper give any late broadcast the chance to arrive before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, updates.get());
        assertEquals(BUNDLED_TEMPLATE, template());
        assertEquals("not json", FileUtils.readToString(cloudFile));
    }
}
