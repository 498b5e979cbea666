/*
 * Robolectric tests of AdVideoController's play tracking and log reports. setUp makes the shadow
 * media player report an 8000 ms clip, loads a stub reward ad, and wires a VideoPlayerImpl to the
 * controller as its event listener before starting playback. Tracking hits land on the stub server
 * under /track/play and are awaited by polling. Log records are taken from LogQueue, which is
 * drained first so only new records count.
 */
package com.tencent.klevin.ads.widget.video.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.base.videoplayer.player.VideoPlayerImpl;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.e.report.LogQueue;
import com.tencent.klevin.loader.StubAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdVideoControllerTest {
    private static final String URL = "http://127.0.0.1/ad.mp4";
    private StubServer server;
    private MediaPlayer mediaPlayer;
    private VideoPlayerImpl player;
    private AdVideoController controller;

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        // MediaInfo(8000, 0) gives an 8000 ms duration and no preparation delay, so the quarter
        // marks fall at 2000, 4000 and 6000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // This keeps the MediaPlayer the player creates, so tests can fire its error and
        // completion listeners through the shadow.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = created);
        controller = new AdVideoController();
        controller.setReportEnabled(true);
        controller.setAdInfo(StubAds.load(new RewardAdRequest.Builder().setPosId(30002).build()));
        // Hits made while loading the ad are cleared, so tracked counts only playback events.
        server.hits.clear();
        player = new VideoPlayerImpl(RuntimeEnvironment.getApplication(), null);
        controller.setPlayer(player);
        player.setEventListener(controller);
        player.reinitialize();
        player.setDataSource(URL);
        player.enablePlayback();
        player.play();
    }

    /**
     * Waits for at least count hits, then keeps the text after "type=" and sorts it. For example,
     * "type=ad_apk_play_start" becomes ad_apk_play_start, and the result does not depend on the
     * order in which the async requests arrived.
     */
    private List<String> tracked(int count) throws Exception {
        StubAds.await(() -> server.hits("/track/play").size() >= count);
        List<String> types = new ArrayList<>();
        for (StubServer.Hit hit : server.hits("/track/play")) {
            types.add(hit.query.substring(hit.query.indexOf("type=") + 5));
        }
        Collections.sort(types);
        return types;
    }

    @Test
    public void startQuartersAndCompleteAreTrackedOnce() throws Exception {
        // 9000 ms runs past the 8000 ms end, so start, the three quarters and complete each appear
        // exactly once, listed alphabetically.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(Arrays.asList("ad_apk_play_complete", "ad_apk_play_one_half", "ad_apk_play_one_quarter",
                "ad_apk_play_start", "ad_apk_play_three_quarter"), tracked(5));
    }

    @Test
    public void pauseResumeAndErrorAreReported() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        player.pause();
        player.play();
        assertEquals(Arrays.asList("ad_apk_play_pause", "ad_apk_play_resume", "ad_apk_play_start"), tracked(3));
        // Records already queued are discarded, so awaitRecord sees only what the error produces.
        LogQueue.drain();
        shadowOf(mediaPlayer).invokeErrorListener(1, -1004);
        awaitRecord("player_error");
    }

    /**
     * Each poll drains the queue, so non-matching records are consumed and lost. The first record
     * whose cmd matches is returned through the one-slot array the lambda writes to.
     */
    private ReportRecord awaitRecord(String cmd) throws Exception {
        ReportRecord[] found = {null};
        StubAds.await(() -> {
            for (ReportRecord record : LogQueue.drain()) {
                if (cmd.equals(record.getMsgItem().cmd)) {
                    found[0] = record;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void extraPollsSendEachMilestoneOnce() throws Exception {
        // At 2500 ms the first quarter (2000 ms) has already been tracked, so the two
        // onPercent(31) calls must not send it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        controller.onPercent(31);
        controller.onPercent(31);
        player.pause();
        tracked(3);
        // The pause gives any duplicate hit time to arrive. A duplicate would make the second
        // tracked list longer than three and fail the equality check.
        Thread.sleep(300);
        assertEquals(Arrays.asList("ad_apk_play_one_quarter", "ad_apk_play_pause", "ad_apk_play_start"), tracked(3));
    }

    @Test
    public void pauseAfterCompleteAddsNoPlayTime() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(mediaPlayer).invokeCompletionListener();
        // 400 ms pass between completion and the pause, and the player_end cost time below 400
        // shows that this stretch was not added.
        Thread.sleep(400);
        controller.onPause();
        LogQueue.drain();
        controller.release();
        assertTrue(awaitRecord("player_end").getMsgItem().costTime < 400);
    }

    @Test
    public void pausedStretchIsReportedAsStuckAtRelease() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        player.pause();
        // A short paused stretch before resuming is enough for release to report player_stuck.
        Thread.sleep(20);
        player.play();
        LogQueue.drain();
        controller.release();
        awaitRecord("player_stuck");
    }
}
