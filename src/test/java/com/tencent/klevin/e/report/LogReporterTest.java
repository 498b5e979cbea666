/*
 * Tests how LogReporter batches log records. Records from report and lines from KlevinLogger.warn
 * wait until a flush delay passes on the main looper. They then reach the stub server's log
 * endpoint and disappear from the local report record table. reportSync sends a record without
 * waiting for the flush delay. A flush that runs while offline, or an upload to a stopped server,
 * leaves the record for a later flush. Each test checks what arrived through LogEndpoints.received
 * and what is still stored through the report record table.
 */
package com.tencent.klevin.e.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.LogEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    @Before
    public void setUp() throws Exception {
        SdkTestHelper.init();
    }

    /**
     * Returns true only for an item whose cmd and message both match. A matching cmd with a
     * different message is not enough.
     */
    private static boolean received(String cmd, String message) {
        for (Logreport.MsgItem item : LogEndpoints.received) {
            if (item.cmd.equals(cmd) && item.message.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every row of the report record table for the given cmd. Tests negate it to check that
     * an uploaded record was removed from local storage.
     */
    private static boolean stored(String cmd) {
        for (ReportRecord record : AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext())
                .getReportRecordTable().queryAll()) {
            if (record.getMsgItem().cmd.equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs main-looper tasks that fall due within six seconds of fake time. The tests treat this
     * as longer than the flush delay.
     */
    private static void flushDelayPasses() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void queuedRecordsAndLoggerLinesAreUploadedAfterTheFlushDelay() throws Exception {
        Sspservice.Position position = new Sspservice.Position();
        position.posId = 30001;
        // This record goes through report, the queued path, unlike the reportSync calls in the
        // later tests.
        LogReporter.report("Test", "req-queued", "queued", 0, "", "", 2, "queued line", "start", position, 12);
        KlevinLogger.warn("LogReporterTest", "printed line");
        // The short real sleep lets any background queueing run first. The assert below then
        // checks that nothing went out before the delay, instead of racing with the queueing.
        Thread.sleep(300);
        assertFalse(received("queued", "queued line"));
        flushDelayPasses();
        assertTrue(SdkTestHelper.await(() -> received("queued", "queued line") && received("LogReporterTest", "printed line")));
        // A successful upload must also remove the record from the database table.
        assertTrue(SdkTestHelper.await(() -> !stored("queued")));
    }

    @Test
    public void aFlushDueWhileOfflineLetsTheNextRecordScheduleAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) KlevinSdk.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        LogReporter.report("Test", "req-offline", "offline", 0, "", "", 2, "offline line", "start", null, 0);
        Thread.sleep(300);
        // With no active network when the delay passes, the flush cannot upload. The rest of the
        // test checks that the next report schedules a fresh flush and that both records still go
        // out.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            flushDelayPasses();
            Thread.sleep(300);
        } finally {
            // Restored in finally so that a failed step does not leave later tests offline.
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        LogReporter.report("Test", "req-online", "online", 0, "", "", 2, "online line", "start", null, 0);
        Thread.sleep(300);
        flushDelayPasses();
        assertTrue(SdkTestHelper.await(() -> received("offline", "offline line") && received("online", "online line")));
    }

    @Test
    public void errorLevelGoesOutAtOnce() throws Exception {
        // No flushDelayPasses call comes before this wait, so the record must go out without the
        // main looper being advanced.
        LogReporter.reportSync("Test", "req-error", "failed_now", 1, "boom", "", 0, "error line", "error", null, 0);
        assertTrue(SdkTestHelper.await(() -> received("failed_now", "error line")));
        assertTrue(SdkTestHelper.await(() -> !stored("failed_now")));
    }

    @Test
    public void failedUploadIsRestoredAndSentLater() throws Exception {
        // With the server stopped the upload fails. The record must come back into LogQueue and
        // the table instead of being dropped.
        SdkTestHelper.stopServer();
        try {
            LogReporter.reportSync("Test", "req-lost", "lost", 1, "boom", "", 0, "lost line", "error", null, 0);
            assertTrue(SdkTestHelper.await(() -> LogQueue.size() > 0 && stored("lost")));
        } finally {
            SdkTestHelper.restartServer();
        }
        // Restarting the server alone sends nothing. Only the next flush delay resends the
        // restored record.
        assertFalse(received("lost", "lost line"));
        flushDelayPasses();
        assertTrue(SdkTestHelper.await(() -> received("lost", "lost line")));
        assertTrue(SdkTestHelper.await(() -> !stored("lost")));
    }
}
