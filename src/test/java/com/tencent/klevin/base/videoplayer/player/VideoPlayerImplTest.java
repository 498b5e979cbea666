/*
 * Robolectric tests of VideoPlayerImpl's lifecycle against ShadowMediaPlayer with a 10000 ms clip.
 * recorder logs each PlayerEventListener callback as a string, and the create listener keeps the
 * most recently created MediaPlayer so tests can fire completion or error and read its volume.
 * newPlayer runs the setup order every test relies on: listener, reinitialize, data source,
 * enablePlayback. Preparation finishes only when the main looper is idled, so calls made before
 * that are queued until then.
 */
package com.tencent.klevin.base.videoplayer.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.tencent.klevin.base.videoplayer.PlayerState;
import com.tencent.klevin.base.videoplayer.VideoPercentListener;
import com.tencent.klevin.base.videoplayer.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerImplTest {
    private static final String URL = "http://127.0.0.1/video.mp4";
    private final List<String> events = new ArrayList<>();
    private MediaPlayer mediaPlayer;

    private final VideoPlayer.PlayerEventListener recorder = new VideoPlayer.PlayerEventListener() {
        public void onVideoPrepared() { events.add("prepared"); }
        public void onVideoStart() { events.add("start"); }
        public void onVideoPause() { events.add("pause"); }
        public void onVideoResume() { events.add("resume"); }
        public void onVideoStop() { events.add("stop"); }
        public void onVideoComplete() { events.add("complete"); }
        public void onVideoError(int what, int extra) { events.add("error " + what + " " + extra); }
    };

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // This field is overwritten on each creation, so after several players it holds only the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    private VideoPlayerImpl newPlayer() {
        VideoPlayerImpl player = new VideoPlayerImpl(RuntimeEnvironment.getApplication(), null);
        player.setEventListener(recorder);
        player.reinitialize();
        player.setDataSource(URL);
        player.enablePlayback();
        return player;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seekAndPlayBeforePrepare_pauseResume_mute_complete() {
        VideoPlayerImpl player = newPlayer();
        // Seek and play issued before preparation are remembered. The state stays UNINITIALIZED
        // until idle, then playback starts at 4000.
        player.seekTo(4000);
        player.play();
        assertEquals(PlayerState.UNINITIALIZED, player.getVideoState());
        idle();
        assertEquals(asList("prepared", "start"), events);
        assertEquals(4000, player.getCurrentPosition());
        player.pause();
        player.play();
        assertEquals(asList("prepared", "start", "pause", "resume"), events);
        // Muting sets the shadow's volume to 0.
        player.muteAudio();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        // Completion moves the state to END and puts the position at the full 10000 ms duration.
        // complete is the fifth event, after prepared, start, pause and resume.
        shadowOf(mediaPlayer).invokeCompletionListener();
        assertEquals(PlayerState.END, player.getVideoState());
        assertEquals(10000, player.getCurrentPosition());
        assertEquals("complete", events.get(4));
    }

    @Test
    public void errorIsReportedOnce() {
        VideoPlayerImpl player = newPlayer();
        idle();
        shadowOf(mediaPlayer).invokeErrorListener(1, -1004);
        // The second error is ignored, so it is recorded once, and the duration reads 0 after the
        // error.
        shadowOf(mediaPlayer).invokeErrorListener(1, -1004);
        assertEquals(asList("prepared", "error 1 -1004"), events);
        assertEquals(0, player.getDuration());
    }

    @Test
    public void pausePlayAndReleaseAfterAnErrorLeaveTheFailedPlayerAlone() {
        VideoPlayerImpl player = newPlayer();
        player.play();
        idle();
        // ASSERT makes the shadow throw on any call invalid in its current state, so pause and
        // play after the error pass only if they leave the media player untouched.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(mediaPlayer).invokeErrorListener(1, -1004);
        player.pause();
        player.play();
        assertEquals(PlayerState.ERROR, player.getVideoState());
        assertEquals(asList("prepared", "start", "error 1 -1004"), events);
        // Release still returns the player to UNINITIALIZED after the error.
        player.release();
        assertEquals(PlayerState.UNINITIALIZED, player.getVideoState());
    }

    @Test
    public void touchTogglesTheControls() throws Exception {
        VideoPlayerImpl player = newPlayer();
        final boolean[] shown = {false};
        player.setPercentListener(new VideoPercentListener() {
            public void setMediaPlayer(VideoPlayer player) { }
            public void show() { shown[0] = true; }
            public void hide() { shown[0] = false; }
            public boolean isShown() { return shown[0]; }
            public void refreshMuteState() { }
            public void onPercent(int percent) { }
        });
        // A toggle right after creation leaves the controls hidden, and the toggle after a 120 ms
        // wait shows them.
        player.toggleControls();
        assertEquals(false, shown[0]);
        Thread.sleep(120);
        player.toggleControls();
        assertEquals(true, shown[0]);
    }

    @Test
    public void focusLossSilencesAndGainRestoresVolume() {
        newPlayer().play();
        idle();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // play requested audio focus, and this is the listener from that request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss drops the volume to 0, and regaining focus restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void playerEvictedFromThePoolIsRestoredAtItsPosition() {
        VideoPlayerImpl first = newPlayer();
        // The position of 3000 ms is set before suspend, and resume must restore it.
        first.seekTo(3000);
        idle();
        first.suspend();
        // Five more suspended players push the first one out, which leaves its state
        // UNINITIALIZED.
        for (int i = 0; i < 5; i++) {
            newPlayer().suspend();
        }
        idle();
        // This saves the newest MediaPlayer, so the inequality after resume shows that resume
        // created another one.
        MediaPlayer evicted = mediaPlayer;
        assertEquals(PlayerState.UNINITIALIZED, first.getVideoState());
        events.clear();
        first.resume();
        idle();
        assertTrue(mediaPlayer != evicted);
        // Resume prepares again but does not start playback, so prepared is the only event.
        assertEquals(asList("prepared"), events);
        assertEquals(3000, first.getCurrentPosition());
    }
}
