/*
 * Checks DownWriter, which writes buffers into a temp file at given offsets, flushes, and renames
 * the temp file to the target. It also checks the DownloadException code each failure carries.
 */
package com.tencent.klevin.download.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.klevin.download.core.manager.DownloadException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ByteBuffer bytes(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes only if the action throws DownloadException with the given code; no exception, or
     * another code, fails the test.
     */
    private static void assertCode(int code, Runnable action) {
        try {
            action.run();
            fail("no DownloadException " + code);
        } catch (DownloadException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void writesAtPositionsFlushesAndRenames() throws Exception {
        File temp = new File(folder.getRoot(), "a.apk.tmp");
        File target = new File(folder.getRoot(), "a.apk");
        DownWriter writer = new DownWriter(1);
        writer.setTempFile(temp);
        // Writes out of order: "world" at offset 6, then "hello " at 0, giving "hello world"; each
        // call returns the bytes written, 5 and then 6.
        assertEquals(5, writer.write(bytes("world"), 6));
        assertEquals(6, writer.write(bytes("hello "), 0));
        writer.flush();
        // The rename moves the temp file, so it no longer exists afterwards.
        assertTrue(writer.renameFile(target.getAbsolutePath()));
        assertFalse(temp.exists());
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void errorsGiveTheirCodes() {
        // A directory given as the temp file gives -300009.
        assertCode(-300009, () -> new DownWriter(2).setTempFile(folder.getRoot()));

        final DownWriter writer = new DownWriter(3);
        writer.setTempFile(new File(folder.getRoot(), "b.tmp"));
        // A negative position gives -300003.
        assertCode(-300003, () -> writer.write(bytes("x"), -1));
        // A target inside directories that do not exist gives -300001.
        assertCode(-300001, () -> writer.renameFile(new File(folder.getRoot(), "no/such/dir/b.apk").getPath()));
        // renameFile closed the channel
        assertCode(-300005, () -> writer.write(bytes("x"), 0));
    }
}
