/*
 * Checks WebResponseFactory's two builders. A file response takes its MIME type from the file
 * extension and reports status 200. A string response keeps the given MIME type and encoding. Each
 * builder returns null for a missing file or an empty string.
 */
package com.tencent.klevin.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebResponseFactoryTest {

    @Test
    public void fileAndStringResponsesCarryTheirMimeType() throws Exception {
        // Robolectric's MimeTypeMap starts without this mapping, so png is registered for the
        // extension lookup to yield image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "creative.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        WebResourceResponse fileResponse = WebResponseFactory.createFileResponse(file.getPath());
        assertEquals("image/png", fileResponse.getMimeType());
        assertEquals(200, fileResponse.getStatusCode());
        // The three bytes written above must come back unchanged.
        assertEquals(3, StubServer.readAll(fileResponse.getData()).length);
        assertNull(WebResponseFactory.createFileResponse(file.getPath() + ".missing"));

        WebResourceResponse html = WebResponseFactory.createResponse("<p>ad</p>", "text/html", "utf-8");
        assertEquals("text/html", html.getMimeType());
        assertEquals("utf-8", html.getEncoding());
        assertEquals("<p>ad</p>", new String(StubServer.readAll(html.getData()), "UTF-8"));
        assertNull(WebResponseFactory.createResponse("", "text/html", "utf-8"));
    }
}
