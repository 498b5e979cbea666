/*
 * Wraps an Android MediaPlayer behind the VideoPlayer interface. It keeps its own PlayerState and
 * flags, so a play() or seekTo() that arrives before the asynchronous prepare finishes is recorded
 * and replayed in onPrepared. A source setter first creates or resets the MediaPlayer through
 * resetPlayer. openDataSource then attaches the source and calls prepareAsync, and the result
 * comes back through the MediaPlayer callbacks this class implements. Audio focus events from an
 * AudioFocusManager only change the volume. suspend() puts the player in a shared bounded pool
 * that may free its MediaPlayer; resume() takes it back out and, if it was freed, rebuilds it,
 * reopens the same source and seeks to the saved position.
 */
package com.tencent.klevin.base.videoplayer.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.klevin.base.videoplayer.PlayerState;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.videoplayer.VideoPercentListener;
import com.tencent.klevin.base.videoplayer.VideoPlayer;
import com.tencent.klevin.base.videoplayer.audio.AudioFocusManager;
import com.tencent.klevin.base.videoplayer.audio.AudioFocusState;
import com.tencent.klevin.base.videoplayer.source.AssetDataSource;
import com.tencent.klevin.base.videoplayer.source.DataSource;
import com.tencent.klevin.base.videoplayer.source.FileDescriptorDataSource;
import com.tencent.klevin.base.videoplayer.source.MediaDataSourceWrapper;
import com.tencent.klevin.base.videoplayer.source.UrlDataSource;
import com.tencent.klevin.base.videoplayer.source.UriDataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Registers itself for every MediaPlayer callback, so the listener methods below run against the
 * current mediaPlayer field.
 */
public class VideoPlayerImpl implements VideoPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

    private DataSource dataSource;
    private Context appContext;
    /**
     * Null until the first resetPlayer call; releasePlayer and release set it back to null.
     */
    private volatile MediaPlayer mediaPlayer = null;
    /**
     * Stays null until resetPlayer first runs, so getVideoState returns null before any source is
     * set.
     */
    private PlayerState state;
    private VideoPercentListener percentListener;
    private PlayerCallback playerCallback;
    private Surface surface = null;
    private SurfaceHolder surfaceHolder = null;
    private VideoPlayer.VideoPlayerCallback videoPlayerCallback;
    private VideoPlayer.PlayerEventListener eventListener;
    private AudioFocusManager audioFocusManager;
    private VideoPlayer.PlayerInfoListener infoListener;
    /**
     * Zero means no session has been captured yet. The first openDataSource records the
     * MediaPlayer's session id, and later opens apply it to a new player.
     */
    private int audioSessionId;
    /**
     * play() is ignored entirely while this is false; it is set by a successful openDataSource and
     * cleared by releasePlayer.
     */
    private boolean dataSourceSet;
    /**
     * Gate for starting playback: a prepared player only starts when this is true, whether from
     * play() or from onPrepared.
     */
    private volatile boolean playbackEnabled;
    /**
     * True from onPrepared until the next resetPlayer.
     */
    private boolean prepared;
    /**
     * Remembers a play() call so that onPrepared or surfaceAvailable can start playback later.
     */
    private boolean playRequested;
    private boolean muted;
    /**
     * Set when seekTo arrives before a playback state; onPrepared replays pendingSeekPosition.
     */
    private boolean seekPending;
    private int pendingSeekPosition;
    private boolean controlsLocked;
    private int videoWidth;
    private int videoHeight;
    /**
     * Time of the last accepted touch, in milliseconds, used by toggleControls to drop rapid
     * repeats.
     */
    private long lastTouchTime = 0;
    /**
     * Set when releasePlayer frees the MediaPlayer; resume() rebuilds the player once and then
     * clears it.
     */
    private boolean needsRestore = false;
    /**
     * Makes play() take the resume path and fire onVideoResume instead of starting fresh.
     */
    private boolean pausedWhilePlaying = false;
    /**
     * Position captured by suspend(); restorePlayer seeks to it only when it is above zero.
     */
    private int savedPosition = 0;

    /**
     * Maps focus events to volume changes only: the pause and resume requests are just logged, so
     * playback keeps running on focus loss.
     */
    private class FocusChangeHandler implements AudioFocusManager.AudioFocusListener {
        @Override
        public void pause() {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "need pause player");
        }

        @Override
        public void lowerVolume() {
            VideoPlayerImpl.this.duckVolume();
        }

        @Override
        public void restoreVolume() {
            VideoPlayerImpl.this.restoreVolume();
        }

        @Override
        public void onFocusDenied() {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "request audio focus failed");
        }

        @Override
        public void onFocusGranted() {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "request audio focus success");
            VideoPlayerImpl.this.restoreVolume();
        }

        @Override
        public void resume() {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "need resume player");
        }

        @Override
        public void onDelayedFocusGranted() {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "gain audio focus delayed");
            VideoPlayerImpl.this.restoreVolume();
        }

        @Override
        public void mute() {
            // Silences even when the user has not muted; restoreVolume brings the sound back later
            // unless muted is set.
            VideoPlayerImpl.this.silenceVolume();
        }
    }

    /**
     * Given at construction. It hears only nonzero video sizes, and is told just before a freed
     * player is rebuilt.
     */
    public interface PlayerCallback {
        void onVideoSizeChanged(int width, int height);

        void onPlayerRestored();
    }

    /**
     * Keeps a bounded queue of suspended players; when full, the oldest one is released.
     */
    protected static class PlayerPool {

        /**
         * Volatile so the double-checked locking in getInstance publishes a fully built pool.
         */
        private static volatile PlayerPool instance;

        /**
         * Holds weak references, so a pooled player that nothing else uses can still be collected.
         * The array holds 16, but getMaxSize caps use at 5.
         */
        private ArrayBlockingQueue<WeakReference<VideoPlayerImpl>> queue = null;

        private int maxSize = -1;

        private PlayerPool() {
            this.queue = new ArrayBlockingQueue<>(16);
        }

        public static PlayerPool getInstance() {
            if (instance == null) {
                synchronized (PlayerPool.class) {
                    if (instance == null) {
                        instance = new PlayerPool();
                    }
                }
            }
            return instance;
        }

        /**
         * -1 marks the size as unset; the first call fixes it at 5. A size of 0 would make
         * addPlayer refuse every player.
         */
        private int getMaxSize() {
            int size = this.maxSize;
            if (size >= 0) {
                return size;
            }
            this.maxSize = 5;
            return 5;
        }

        /**
         * When the queue already holds 5 entries, the oldest is polled and its MediaPlayer freed.
         * For example, the sixth suspended player evicts the first, which then needs a restore. If
         * the polled reference was already cleared, nothing is freed but the slot still opens.
         * Adding the same player twice stores two entries.
         */
        public boolean addPlayer(VideoPlayerImpl player) {
            if (player == null || getMaxSize() == 0) {
                return false;
            }
            if (this.queue.size() == getMaxSize()) {
                WeakReference<VideoPlayerImpl> oldestRef = this.queue.poll();
                if (oldestRef != null) {
                    VideoPlayerImpl oldest = oldestRef.get();
                    if (oldest != null) {
                        oldest.releasePlayer();
                    }
                }
            }
            return this.queue.offer(new WeakReference<>(player));
        }

        /**
         * Matches by identity on the referent and removes the first match only. Cleared references
         * never match and stay until evicted.
         */
        public boolean removePlayer(VideoPlayerImpl player) {
            if (player == null) {
                return false;
            }
            WeakReference<VideoPlayerImpl> playerRef = null;
            for (WeakReference<VideoPlayerImpl> ref : this.queue) {
                if (player == ref.get()) {
                    playerRef = ref;
                    break;
                }
            }
            if (playerRef != null) {
                return this.queue.remove(playerRef);
            }
            return false;
        }
    }

    /**
     * Keeps the application context instead of the one passed in; no MediaPlayer exists until a
     * source setter runs.
     */
    public VideoPlayerImpl(Context context, PlayerCallback playerCallback) {
        this.appContext = context.getApplicationContext();
        this.playerCallback = playerCallback;
        initAudioFocus();
    }

    /**
     * Asks for transient focus on the music stream and configures permanent loss, transient loss
     * and ducking all as VOLUME_OFF.
     */
    private void initAudioFocus() {
        this.audioFocusManager = new AudioFocusManager(this.appContext, new FocusChangeHandler());
        this.audioFocusManager.setFocusGainType(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        this.audioFocusManager.setStreamType(AudioManager.STREAM_MUSIC);
        this.audioFocusManager.setPermanentLossState(AudioFocusState.VOLUME_OFF);
        this.audioFocusManager.setTransientLossState(AudioFocusState.VOLUME_OFF);
        this.audioFocusManager.setDuckState(AudioFocusState.VOLUME_OFF);
    }

    /**
     * reinitialize calls this after resetPlayer, so callbacks from the current MediaPlayer reach
     * this object.
     */
    private void setListeners() {
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Halves both channels but skips a muted player, so ducking never makes a muted player
     * audible.
     */
    private void duckVolume() {
        if (this.mediaPlayer != null && !this.muted) {
            this.mediaPlayer.setVolume(0.5f, 0.5f);
        }
    }

    private void silenceVolume() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setVolume(0.0f, 0.0f);
        }
    }

    private void restoreVolume() {
        if (this.mediaPlayer != null && !this.muted) {
            this.mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    /**
     * True for a live player in PREPARED, PLAY, PAUSE, STOP or END; guards MediaPlayer calls that
     * are invalid before preparation or after an error.
     */
    private boolean isInPlaybackState() {
        return !(this.mediaPlayer == null || this.state == PlayerState.ERROR || this.state == PlayerState.UNINITIALIZED);
    }

    /**
     * Audio attributes must be applied before prepareAsync. The screen is kept on only when output
     * goes through a SurfaceHolder. The outcome arrives later through onPrepared or onError.
     */
    private void prepare() {
        if (this.mediaPlayer != null) {
            this.audioFocusManager.applyAudioAttributes(this.mediaPlayer);
            if (this.surfaceHolder != null) {
                this.mediaPlayer.setScreenOnWhilePlaying(true);
            }
            this.mediaPlayer.prepareAsync();
        }
    }

    /**
     * Used by pool eviction. It frees the MediaPlayer but keeps dataSource, savedPosition and
     * muted, so restorePlayer can rebuild the same playback.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.state = PlayerState.UNINITIALIZED;
            this.needsRestore = true;
            this.dataSourceSet = false;
        }
    }

    /**
     * reinitialize runs first because resetPlayer clears the pending seek fields; a seekTo placed
     * before it would be lost.
     */
    private void restorePlayer() {
        if (this.playerCallback != null) {
            this.playerCallback.onPlayerRestored();
        }
        reinitialize();
        // After release there is no playback state, so seekTo only records the position, and
        // onPrepared applies it once the reopened source is ready.
        if (this.savedPosition > 0) {
            seekTo(this.savedPosition);
        }
        // A rebuilt MediaPlayer starts at full volume, so the muted flag is applied again here.
        float volume = this.muted ? 0.0f : 1.0f;
        this.mediaPlayer.setVolume(volume, volume);
        if (this.dataSource != null) {
            openDataSource(this.dataSource);
        }
    }

    private void abandonAudioFocus() {
        if (this.audioFocusManager != null) {
            this.audioFocusManager.abandonFocus();
        }
    }

    /**
     * Runs only in PLAY, which is why play() sets the state before calling it.
     */
    private void requestAudioFocus() {
        if (!this.muted && this.state == PlayerState.PLAY && this.audioFocusManager != null) {
            this.audioFocusManager.requestFocus(true);
        }
    }

    /**
     * Returns a value only when the current source is a MediaDataSourceWrapper; any other source
     * gives null.
     */
    public MediaDataSource getMediaDataSource() {
        if (dataSource != null && dataSource instanceof MediaDataSourceWrapper) {
            return ((MediaDataSourceWrapper) dataSource).getMediaDataSource();
        }
        return null;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public PlayerState getVideoState() {
        return this.state;
    }

    public String getDataSourceUrl() {
        if (dataSource != null && (dataSource instanceof UrlDataSource)) {
            return ((UrlDataSource) dataSource).getUrl();
        }
        return null;
    }

    /**
     * The event itself is not read; any touch just toggles the controls.
     */
    public void handleTouch(MotionEvent event) {
        toggleControls();
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    @Override
    public boolean isPlaying() {
        // Checks for a playback state first, so a null or failed player reports false instead of
        // being queried.
        return isInPlaybackState() && this.mediaPlayer.isPlaying();
    }

    public boolean isPlayRequested() {
        return this.playRequested;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
    }

    /**
     * The END guard makes completion notify listeners and drop focus only once until the state
     * changes.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (this.state != PlayerState.END) {
            this.state = PlayerState.END;
            KlevinLogger.debug("KLEVIN_VideoPlayer", "Video is ended.");
            abandonAudioFocus();
            if (this.eventListener != null) {
                this.eventListener.onVideoComplete();
            }
        }
    }

    /**
     * The order matters: size is read and listeners told first, then the pending seek is applied,
     * and only then does playback start, so it begins at the requested position.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        this.state = PlayerState.PREPARED;
        this.prepared = true;
        KlevinLogger.debug("KLEVIN_VideoPlayer", "Video is prepared.");
        this.videoWidth = this.mediaPlayer.getVideoWidth();
        this.videoHeight = this.mediaPlayer.getVideoHeight();
        if (this.eventListener != null) {
            this.eventListener.onVideoPrepared();
        }
        if (this.seekPending) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "Player is prepared and seekTo() was called.");
            seekTo(this.pendingSeekPosition);
        }
        // play() still checks its own conditions, such as the state not being ERROR.
        if (this.playRequested && this.playbackEnabled) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "Player is prepared and play() was called.");
            play();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * Listeners hear of the error once per entry into ERROR.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (this.state != PlayerState.ERROR) {
            this.state = PlayerState.ERROR;
            KlevinLogger.error("KLEVIN_VideoPlayer", "Video encountered error, what = " + what + ", extra = " + extra);
            abandonAudioFocus();
            notifyError(what, extra);
        }
        return true;
    }

    /**
     * Forwards every info code and always reports it as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (this.infoListener != null) {
            this.infoListener.onInfo(what, extra);
        }
        return true;
    }

    /**
     * Reports the position after the seek, using the field when the callback gives no player, and
     * 0 when neither exists.
     */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (this.videoPlayerCallback != null) {
            if (player == null) {
                player = this.mediaPlayer;
            }
            this.videoPlayerCallback.onSeekComplete(player != null ? player.getCurrentPosition() : 0);
        }
    }

    /**
     * Reads the size back from the player rather than using the arguments. A zero width or height,
     * as for audio-only media, is stored but not forwarded.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        this.videoWidth = player.getVideoWidth();
        this.videoHeight = player.getVideoHeight();
        if (this.videoWidth != 0 && this.videoHeight != 0 && this.playerCallback != null) {
            this.playerCallback.onVideoSizeChanged(this.videoWidth, this.videoHeight);
        }
    }

    /**
     * playRequested is cleared before any state check, so even an ignored pause cancels a deferred
     * start. Only the PLAY state reaches the branch that really pauses.
     */
    @Override
    public void pause() {
        this.playRequested = false;
        if (this.state == PlayerState.UNINITIALIZED) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "pause() was called but video is not initialized.");
        } else if (this.state == PlayerState.PREPARED) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "pause() was called but video is just prepared, not playing.");
        } else if (this.state == PlayerState.PAUSE) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "pause() was called but video already paused.");
        } else if (this.state == PlayerState.STOP) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "pause() was called but video already stopped.");
        } else if (this.state == PlayerState.END) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "pause() was called but video already ended.");
        } else if (this.mediaPlayer != null && this.state != PlayerState.ERROR) {
            this.state = PlayerState.PAUSE;
            // Set only if the player was really running; play() uses this flag to choose resume
            // over a fresh start.
            if (this.mediaPlayer.isPlaying()) {
                this.pausedWhilePlaying = true;
                this.mediaPlayer.pause();
            }
            abandonAudioFocus();
            if (this.eventListener != null) {
                this.eventListener.onVideoPause();
            }
        }
    }

    /**
     * Three paths. From PREPARED it starts and fires onVideoStart. From END or STOP it reloads the
     * source and plays once prepared. From PAUSE, or with pausedWhilePlaying set, it resumes and
     * fires onVideoResume. A STOP reached from PAUSE without fullStop keeps pausedWhilePlaying
     * set, so play() resumes there instead of reloading.
     */
    @Override
    public void play() {
        if (!this.dataSourceSet) {
            return;
        }
        this.playRequested = true;
        if (!this.prepared || !this.playbackEnabled || this.state == PlayerState.PLAY || this.state == PlayerState.ERROR || this.mediaPlayer == null) {
            return;
        }
        if (!this.pausedWhilePlaying && this.state != PlayerState.PAUSE) {
            if (this.state != PlayerState.END && this.state != PlayerState.STOP) {
                this.state = PlayerState.PLAY;
                requestAudioFocus();
                this.mediaPlayer.start();
                if (this.eventListener != null) {
                    this.eventListener.onVideoStart();
                }
                return;
            }
            // Playback finished or stopped: reload the source and play once prepared
            if (this.dataSource != null) {
                resetPlayer();
                openDataSource(this.dataSource);
            }
            // resetPlayer cleared the flag, so it is set again for onPrepared to start playback.
            this.playRequested = true;
            return;
        }
        this.state = PlayerState.PLAY;
        this.pausedWhilePlaying = false;
        this.mediaPlayer.start();
        requestAudioFocus();
        if (this.eventListener != null) {
            this.eventListener.onVideoResume();
        }
    }

    /**
     * Needed whenever a fresh MediaPlayer must receive callbacks, as in restorePlayer.
     */
    public void reinitialize() {
        resetPlayer();
        setListeners();
    }

    public void release() {
        // Leaves the pool first so a later eviction cannot touch this player. Listeners are
        // dropped so no callbacks arrive afterwards. stop() is valid only in a playback state.
        PlayerPool.getInstance().removePlayer(this);
        abandonAudioFocus();
        if (this.mediaPlayer != null) {
            if (isInPlaybackState()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.state = PlayerState.UNINITIALIZED;
        }
        this.eventListener = null;
        this.infoListener = null;
        MediaDataSource mds = getMediaDataSource();
        if (mds != null) {
            try {
                mds.close();
            } catch (IOException e) {
                e.printStackTrace();
                KlevinLogger.warn("KLEVIN_VideoPlayer", "close MediaDataSource failed, error: " + e.getMessage());
            }
        }
    }

    /**
     * Does not start anything by itself; a later play() or onPrepared does.
     */
    public void enablePlayback() {
        this.playbackEnabled = true;
    }

    /**
     * Cancels both a pending start and the gate, so onPrepared will not start playback.
     */
    public void resetPlayRequest() {
        this.playRequested = false;
        this.playbackEnabled = false;
    }

    /**
     * Always leaves the pool first, so eviction can no longer free this player. A rebuild happens
     * only if eviction already freed it.
     */
    public void resume() {
        PlayerPool.getInstance().removePlayer(this);
        if (this.needsRestore) {
            restorePlayer();
            this.needsRestore = false;
        }
    }

    /**
     * Saves the position, which is 0 outside a playback state, but does not pause. The player is
     * pooled only while a MediaPlayer exists.
     */
    public void suspend() {
        this.savedPosition = getCurrentPosition();
        if (this.mediaPlayer != null) {
            PlayerPool.getInstance().addPlayer(this);
        }
    }

    /**
     * Seeks at once in a playback state; otherwise the seek is deferred to onPrepared. For
     * example, seekTo(5000) before preparation stores 5000 with seekPending set. onPrepared then
     * calls seekTo(5000), which seeks and stores 0.
     */
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            this.mediaPlayer.seekTo(position);
            position = 0;
            this.seekPending = false;
        } else {
            this.seekPending = true;
        }
        this.pendingSeekPosition = position;
    }

    /**
     * Each source setter resets first, so a play() called before it is forgotten and must be
     * repeated.
     */
    public void setAssetSource(AssetFileDescriptor fd) {
        resetPlayer();
        openDataSource(new AssetDataSource(fd));
    }

    public void setControlsLocked(boolean lock) {
        this.controlsLocked = lock;
    }

    /**
     * MediaPlayer accepts a MediaDataSource only from API 23. Below that, the player is reset and
     * left without a new source.
     */
    @Override
    public void setDataSource(MediaDataSource mediaDataSource) {
        resetPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        openDataSource(new MediaDataSourceWrapper(mediaDataSource));
    }

    @Override
    public void setDataSource(String url) {
        resetPlayer();
        openDataSource(new UrlDataSource(url));
    }

    public void setUriSource(Uri uri) {
        resetPlayer();
        openDataSource(new UriDataSource(this.appContext, uri));
    }

    public void setEventListener(VideoPlayer.PlayerEventListener listener) {
        this.eventListener = listener;
    }

    public void setFileSource(FileDescriptor fd) {
        resetPlayer();
        openDataSource(new FileDescriptorDataSource(fd));
    }

    public void setInfoListener(VideoPlayer.PlayerInfoListener listener) {
        this.infoListener = listener;
    }

    /**
     * Shows the controls at once; binding to the listener happens only if a MediaPlayer already
     * exists.
     */
    public void setPercentListener(VideoPercentListener listener) {
        this.percentListener = listener;
        showControls();
        bindController();
    }

    /**
     * Only stored; surfaceAvailable attaches it and takes it over the SurfaceHolder when both are
     * set.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setVideoPlayerCallback(VideoPlayer.VideoPlayerCallback callback) {
        this.videoPlayerCallback = callback;
    }

    /**
     * With both flags false, a playing video jumps to its end and pauses; a paused video changes
     * state only.
     */
    public void stop() {
        stopInternal(false, false);
    }

    /**
     * Acts only from PLAY or PAUSE with a live player. fullStop parks the player even if it is
     * already paused; seekToStart chooses between seeking to 0 and seeking to the end.
     */
    public void stopInternal(boolean fullStop, boolean seekToStart) {
        if (this.state != PlayerState.UNINITIALIZED && this.state != PlayerState.PREPARED && this.state != PlayerState.STOP && this.state != PlayerState.END && this.state != PlayerState.ERROR && this.mediaPlayer != null) {
            this.state = PlayerState.STOP;
            abandonAudioFocus();
            if (this.eventListener != null) {
                this.eventListener.onVideoStop();
            }
            if (fullStop || this.mediaPlayer.isPlaying()) {
                // For example, with seekToStart false and a 30000 ms video, the player seeks to
                // 30000 and is then paused.
                this.mediaPlayer.seekTo(seekToStart ? 0 : getDuration());
                this.mediaPlayer.pause();
                showControls();
            }
            if (fullStop) {
                this.pausedWhilePlaying = false;
            }
        }
    }

    /**
     * Needs a MediaPlayer, so a source must have been set first. After attaching the output, it
     * starts a play() that was deferred.
     */
    public void surfaceAvailable() {
        if (this.mediaPlayer == null) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", "MediaPlayer is null, can't open video.");
            return;
        }
        if (this.surface != null) {
            this.mediaPlayer.setSurface(this.surface);
        } else if (this.surfaceHolder != null) {
            this.mediaPlayer.setDisplay(this.surfaceHolder);
        }
        if (this.dataSourceSet && this.playRequested && this.prepared) {
            KlevinLogger.debug("KLEVIN_VideoPlayer", (this.surface != null ? "SurfaceTexture" : "SurfaceHolder") + " is available and play() was called.");
            play();
        }
    }

    private void bindController() {
        if (this.mediaPlayer != null && this.percentListener != null) {
            this.percentListener.setMediaPlayer(this);
        }
    }

    private void hideControls() {
        if (this.percentListener != null) {
            this.percentListener.hide();
        }
    }

    /**
     * Expects mediaPlayer to be non-null, which resetPlayer ensures. The source is stored before
     * the attempt, so a restore reuses it even after a failure. Only IllegalStateException and
     * IOException are caught: they set ERROR, which blocks play() until a new source is set, and
     * are reported with extra 0. Other exceptions propagate.
     */
    private void openDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        try {
            // Reusing the first session id keeps the same audio session after the MediaPlayer is
            // recreated.
            if (this.audioSessionId != 0) {
                this.mediaPlayer.setAudioSessionId(this.audioSessionId);
            } else {
                this.audioSessionId = this.mediaPlayer.getAudioSessionId();
            }
            dataSource.setDataSource(this.mediaPlayer);
            this.dataSourceSet = true;
            prepare();
        } catch (IllegalStateException ise) {
            this.state = PlayerState.ERROR;
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException e) {
            this.state = PlayerState.ERROR;
            notifyError(MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    private void notifyError(int what, int extra) {
        if (this.eventListener != null) {
            this.eventListener.onVideoError(what, extra);
        }
    }

    /**
     * Creates or resets the MediaPlayer and clears per-source state. muted, playbackEnabled and
     * the stored source survive.
     */
    private void resetPlayer() {
        KlevinLogger.info("KLEVIN_VideoPlayer", "initPlayer");
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        } else {
            this.mediaPlayer.reset();
        }
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.prepared = false;
        this.playRequested = false;
        this.seekPending = false;
        this.pendingSeekPosition = 0;
        this.state = PlayerState.UNINITIALIZED;
    }

    private void showControls() {
        if (this.percentListener != null) {
            this.percentListener.show();
        }
    }

    /**
     * Applies only to the current MediaPlayer; one created later by resetPlayer is not looping.
     */
    public void setLooping(boolean looping) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Does nothing in ERROR, without a player or when already muted; otherwise the volume is
     * zeroed and focus released.
     */
    @Override
    public void muteAudio() {
        if (this.mediaPlayer != null && this.state != PlayerState.ERROR && !this.muted) {
            silenceVolume();
            this.muted = true;
            if (this.percentListener != null) {
                this.percentListener.refreshMuteState();
            }
            abandonAudioFocus();
        }
    }

    @Override
    public void unmuteAudio() {
        // muted is cleared before restoreVolume, which skips muted players. Focus is then
        // requested only in PLAY.
        if (this.mediaPlayer != null && this.state != PlayerState.ERROR && this.muted) {
            this.muted = false;
            restoreVolume();
            if (this.percentListener != null) {
                this.percentListener.refreshMuteState();
            }
            requestAudioFocus();
        }
    }

    public void toggleControls() {
        // Ignore touches that arrive within 100 ms of the previous one
        if (System.currentTimeMillis() - this.lastTouchTime < 100) {
            return;
        }
        this.lastTouchTime = System.currentTimeMillis();
        if (this.percentListener != null && !this.controlsLocked) {
            if (this.percentListener.isShown()) {
                hideControls();
            } else {
                showControls();
            }
        }
    }

    /**
     * Returns 0 outside a playback state, and the full duration once ended.
     */
    @Override
    public int getCurrentPosition() {
        if (!isInPlaybackState()) {
            return 0;
        }
        return this.state == PlayerState.END ? getDuration() : this.mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns 0 outside a playback state; stopInternal uses this value as the seek target for the
     * end.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return this.mediaPlayer.getDuration();
        }
        return 0;
    }
}
