/*
 * Exercises three tables reached through AdDatabaseHelper: report records keyed by nano time,
 * cached resources keyed by URL, and app infos keyed by package name that expire by load time.
 * setUp starts the SDK before the helper is fetched for its context.
 */
package com.tencent.klevin.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseHelperTest {
    private AdDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        SdkTestHelper.init();
        helper = AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext());
    }

    @Test
    public void reportRecordsAreInsertedReadAndDeleted() {
        ReportRecord record = new ReportRecord();
        Logreport.MsgItem item = new Logreport.MsgItem();
        item.cmd = "db_test";
        item.positions = new Sspservice.Position();
        item.positions.posId = 30002;
        item.positions.adRewardTrigger = 3;
        item.costTime = 42;
        record.setMsgItem(item);
        // The nano time is what find and deleteByNanoTimes match on, and a record without one
        // makes its batch fail, as the next test shows.
        record.setNanoTime("nano-db-test");
        ReportRecordTable table = helper.getReportRecordTable();
        assertEquals(1, table.insertRecords(Collections.singletonList(record)));
        // Inserting the same record a second time adds nothing and returns 0.
        assertEquals(0, table.insertRecords(Collections.singletonList(record)));
        // Reading the record back checks that the nested MsgItem fields survive storage.
        ReportRecord read = find(table.queryAll(), "nano-db-test");
        assertEquals(30002, read.getMsgItem().positions.posId);
        assertEquals(3, read.getMsgItem().positions.adRewardTrigger);
        assertEquals(42, read.getMsgItem().costTime);
        assertEquals(1, table.deleteByNanoTimes(Collections.singletonList(read)));
        assertNull(find(table.queryAll(), "nano-db-test"));
    }

    @Test
    public void aBatchThatFailsMidwayStaysUnsavedForTheNextTry() {
        ReportRecord good = new ReportRecord();
        good.setMsgItem(new Logreport.MsgItem());
        good.setNanoTime("nano-batch-good");
        ReportRecord noNanoTime = new ReportRecord();
        noNanoTime.setMsgItem(new Logreport.MsgItem());
        ReportRecordTable table = helper.getReportRecordTable();
        // The second record has no nano time, so the whole batch fails and 0 rows are saved, the
        // good record included.
        assertEquals(0, table.insertRecords(Arrays.asList(good, noNanoTime)));
        // The good record stays unmarked, which lets the retry below insert it.
        assertFalse(good.isSaved());
        assertNull(find(table.queryAll(), "nano-batch-good"));
        assertEquals(1, table.insertRecords(Collections.singletonList(good)));
    }

    /**
     * Linear search by nano time; null when no record matches, which the delete check relies on.
     */
    private static ReportRecord find(List<ReportRecord> records, String nanoTime) {
        for (ReportRecord record : records) {
            if (nanoTime.equals(record.getNanoTime())) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void cachedResourcesAreFoundByUrl() {
        CachedResourceTable table = helper.getCachedResourceTable();
        table.save(new CachedResource(-1, "http://127.0.0.1/t.html", "PGh0bWw+", "etag-1", 6));
        CachedResource read = table.findByUrl("http://127.0.0.1/t.html");
        assertEquals("PGh0bWw+", read.getContent());
        assertEquals("etag-1", read.getEtag());
        assertEquals(6, read.getContentSize());
        // An unknown URL returns null.
        assertNull(table.findByUrl("http://127.0.0.1/other.html"));
    }

    @Test
    public void appInfosAreFoundAndExpireByLoadTime() {
        AppInfoTable table = helper.getAppInfoTable();
        long now = System.currentTimeMillis();
        // Loaded 4 × 3600 × 1000 ms = 4 hours ago, this row is expected to expire while the one
        // loaded now stays, so deleteExpired removes exactly one.
        table.save(new AppInfo("com.example.old", "Old", null, null, "", now - 4 * 3600 * 1000L));
        // The URL lists are expected to come back as the same lists.
        table.save(new AppInfo("com.example.fresh", "Fresh", Arrays.asList("http://a", "http://b"),
                Collections.singletonList("http://c"), "http://icon", now));
        assertEquals(1, table.deleteExpired());
        assertNull(table.findByPackageName("com.example.old"));
        AppInfo fresh = table.findByPackageName("com.example.fresh");
        assertEquals(Arrays.asList("http://a", "http://b"), fresh.getDownloadTrackUrls());
        assertEquals("Fresh", fresh.getAppName());
    }
}
