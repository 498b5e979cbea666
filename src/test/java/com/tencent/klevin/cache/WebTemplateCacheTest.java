/*
 * Checks WebTemplateCache's three sources for a template: a download from the URL, the in-memory
 * map, and the CachedResourceTable row written after the download. The test downloads once, then
 * checks the memory copy and the Base64 row. It then clears the private templates map by
 * reflection, so loadTemplate has to rebuild the content from the database.
 */
package com.tencent.klevin.cache;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.CachedResourceTable;
import com.tencent.klevin.loader.StubAds;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTemplateCacheTest {
    private String content;

    /**
     * Records the last HTML delivered; onFailed leaves content as it was, so a failed load never
     * satisfies the waits below.
     */
    private final WebTemplateCache.TemplateCallback callback = new WebTemplateCache.TemplateCallback() {
        public void onFailed() {
        }

        public void onSuccess(String html) {
            content = html;
        }
    };

    @Test
    public void downloadsThenServesFromMemoryThenFromTheDatabase() throws Exception {
        String url = SdkTestHelper.init().baseUrl() + "files/template.html";
        String html = new String(Files.readAllBytes(Paths.get("stubs/data/files/template.html")), StandardCharsets.UTF_8);
        WebTemplateCache cache = WebTemplateCache.getInstance();
        cache.loadWebTemplateFromUrl(url, "req-template", new Sspservice.Position(), callback);
        // The wait needs both the callback's content and the memory cache entry before the checks
        // run.
        StubAds.await(() -> html.equals(content) && cache.getTemplateContent(url) != null);
        assertEquals(html, cache.getTemplateContent(url));

        CachedResourceTable table = AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext()).getCachedResourceTable();
        // The row keeps the body Base64-encoded with Base64.DEFAULT, which wraps long output in
        // lines, so the expected value is encoded the same way.
        assertEquals(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                table.findByUrl(url).getContent());

        // Emptying the private templates map drops the memory copy while the database row stays.
        Field templates = WebTemplateCache.class.getDeclaredField("templates");
        templates.setAccessible(true);
        ((Map<?, ?>) templates.get(cache)).clear();
        // Resetting content makes the next wait depend on the second load's callback alone.
        content = null;
        cache.loadTemplate(url, callback);
        StubAds.await(() -> content != null);
        assertEquals(html, content);
        assertEquals(html, cache.getTemplateContent(url));
    }
}
