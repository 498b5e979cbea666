/*
 * Checks that VideoPlayerController, set as a VideoPlayerImpl's event listener, reports the
 * playback position to its progress listener when playback starts and then every 1000 ms, and
 * stops reporting while paused.
 */
package com.tencent.klevin.base.videoplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.klevin.base.videoplayer.player.VideoPlayerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControllerTest {

    @Test
    public void pollsProgressEverySecondWhilePlaying() {
        String url = "http://127.0.0.1/video.mp4";
        // The shadow player reports a 10000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoPlayerImpl player = new VideoPlayerImpl(RuntimeEnvironment.getApplication(), null);
        VideoPlayerController controller = new VideoPlayerController();
        controller.setPlayer(player);
        final List<Integer> positions = new ArrayList<>();
        controller.setProgressListener((position, duration) -> positions.add(position));
        player.setEventListener(controller);
        player.reinitialize();
        player.setDataSource(url);
        player.enablePlayback();
        player.play();
        // The first idle runs prepare and start, which produces the first report. The next 1000 ms
        // adds one more, at position 1000.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, positions.size());
        assertEquals(1000, (int) positions.get(1));

        player.pause();
        // Three paused seconds add no reports, so polling stops on pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, positions.size());
    }
}
