/*
 * Extends the progress-polling player controller with ad reporting over two channels. Playback
 * milestones (start, quarter marks, pause, resume, complete) go through the ad's tracking call.
 * Player lifecycle events go to LogReporter with the position id and request id. When reporting is
 * enabled, each start or resume stamps lastResumeTime, and each pause, completion or error adds
 * the elapsed span to playTimeMillis, which release sends as the player_end duration. The same
 * flag creates the audio handler on a start and toggles it: stopped while playing, started after
 * pause, completion or error.
 */
package com.tencent.klevin.ads.widget.video.report;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.video.AdVideoAudioHandler;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.videoplayer.AdTracker;
import com.tencent.klevin.base.videoplayer.PlayerState;
import com.tencent.klevin.base.videoplayer.controller.VideoPlayerController;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.HashMap;
import java.util.Map;

public class AdVideoController extends VideoPlayerController implements AdVideoAudioHandler.AdAudioFocusCallback {

    private AdInfo adInfo;
    private AdTracker tracker;
    private String posId;
    private AdVideoAudioHandler audioHandler;
    /**
     * Gates the audio handler, the play-time bookkeeping and the player_start and player_resume
     * reports; player_end, player_stuck and player_error are sent whatever its value.
     */
    private boolean reportEnabled = false;
    /**
     * Set by the first onPlayerStart; pause and resume milestones are only sent after it, so a
     * resume before playback began reports nothing.
     */
    private boolean started;
    private boolean startReported;
    private boolean completeReported;
    /**
     * Wall-clock stamp of the open playing span; zero means no span is open, so a second pause
     * without a resume in between adds nothing.
     */
    private volatile long lastResumeTime = 0;
    private volatile long playTimeMillis = 0;
    /**
     * Latest values passed to onStuck, overwritten on each call rather than summed; reported at
     * release only when both are positive.
     */
    private int stuckCount = 0;
    private int stuckTime = 0;
    /**
     * Number of quarter milestones already sent, from 0 to 3; reportProgress advances it by one
     * per send.
     */
    private int progressReported = 0;

    private void reportPlayEvent(String cmd, int errorCode, String errorMessage, String param,
                                 String status, int time) {
        // Missing ad info still allows the log report, with an empty request id and no position.
        String requestId = adInfo == null ? "" : adInfo.getRequestId();
        Sspservice.Position position = adInfo == null ? null : adInfo.getPosition();
        KlevinLogger.info("KLEVINSDK_AdVideoController", "play report " + cmd
                + ", code: " + errorCode + ", msg: " + errorMessage + ", costTime: " + time);
        LogReporter.report(posId, requestId, cmd, errorCode,
                errorMessage, param, 0, "", status, position, time);
    }

    // Each milestone is sent once, at the first polled position that reaches it.
    private void reportProgress(int currentPosition, int duration) {
        String eventType;
        int oneQuarter = duration / 4;
        int oneHalf = duration / 2;
        int threeQuarters = duration * 3 / 4;
        // Only one milestone can be sent per call, because each branch needs the previous one
        // already sent. With duration 20000 the marks are 5000, 10000 and 15000; a first poll at
        // 12000 sends only the quarter, and the half follows on the next poll at or past 10000.
        if (progressReported == 0 && currentPosition >= oneQuarter) {
            eventType = "ad_apk_play_one_quarter";
        } else if (progressReported == 1 && currentPosition >= oneHalf) {
            eventType = "ad_apk_play_one_half";
        } else if (progressReported == 2 && currentPosition >= threeQuarters) {
            eventType = "ad_apk_play_three_quarter";
        } else {
            return;
        }
        progressReported++;
        reportEvent(eventType);
    }

    private void reportEvent(String eventType) {
        if (adInfo == null) {
            return;
        }
        Map<String, Object> extraInfo = new HashMap<>(1);
        extraInfo.put("{PLAY_EVENT_TYPE}", eventType);
        // Sends the event as tracking type 6 with the event name in the extra map; without ad info
        // every milestone is dropped.
        adInfo.trackingEvent(6, extraInfo);
    }

    /**
     * Separate from the superclass's private method of the same name, which is not overridden; it
     * only starts the audio handler and is reached only from branches that already checked
     * reportEnabled.
     */
    private void startTracking() {
        if (audioHandler != null) {
            audioHandler.start();
        }
    }

    /**
     * Also separate from the superclass's private method; it stops the audio handler for the time
     * the video plays.
     */
    private void stopTracking() {
        if (reportEnabled && audioHandler != null) {
            audioHandler.stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!startReported) {
            startReported = true;
            reportEvent("ad_apk_play_start");
        }
    }

    @Override
    protected void onProgress(int currentPosition, int duration) {
        super.onProgress(currentPosition, duration);
        reportProgress(currentPosition, duration);
    }

    @Override
    public void onStuck(int count, int time, int duration) {
        // Nothing is reported here; the values wait for release.
        stuckCount = count;
        stuckTime = time;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setTracker(AdTracker tracker) {
        this.tracker = tracker;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (started) {
            reportEvent("ad_apk_play_resume");
        }
        if (reportEnabled) {
            // Opens a new playing span before the resume is logged.
            lastResumeTime = System.currentTimeMillis();
            stopTracking();
            reportPlayEvent("player_resume", 0, "",
                    "", "start", 0);
        }
    }

    @Override
    public void onPlayerStart() {
        super.onPlayerStart();
        started = true;
        if (reportEnabled) {
            lastResumeTime = System.currentTimeMillis();
            // The handler is built on a start with reporting on if none exists yet, from the
            // player and tracker held at that moment.
            if (audioHandler == null) {
                audioHandler = new AdVideoAudioHandler(player, tracker, this);
            }
            stopTracking();
            reportPlayEvent("player_start", 0, "", "",
                    "start", 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause milestone needs the player itself to be in the PAUSE state, so a pause
        // callback in any other state is not counted.
        if (player != null && started && player.getVideoState() == PlayerState.PAUSE) {
            reportEvent("ad_apk_play_pause");
        }
        if (reportEnabled) {
            if (lastResumeTime != 0) {
                // Closes the open span: a resume at 10000 ms and a pause at 13500 ms add 3500 to
                // playTimeMillis.
                playTimeMillis += System.currentTimeMillis() - lastResumeTime;
                lastResumeTime = 0;
            }
            startTracking();
        }
    }

    @Override
    public void release() {
        if (audioHandler != null) {
            // The handler is released and dropped before super.release clears the player and the
            // progress task.
            audioHandler.release();
            audioHandler = null;
        }
        tracker = null;
        super.release();
        // The duration is the sum of closed spans only; a span still open at release, with no
        // pause, completion or error after its start, is not added.
        reportPlayEvent("player_end", 0, "", "",
                "success", (int) playTimeMillis);
        if (stuckCount > 0 && stuckTime > 0) {
            reportPlayEvent("player_stuck", stuckCount, "", "",
                    "success", stuckTime);
        }
    }

    @Override
    public void onVideoComplete() {
        super.onVideoComplete();
        // Sent only on the first completion.
        if (!completeReported) {
            completeReported = true;
            reportEvent("ad_apk_play_complete");
        }
        if (reportEnabled) {
            if (lastResumeTime != 0) {
                playTimeMillis += System.currentTimeMillis() - lastResumeTime;
                lastResumeTime = 0;
            }
            startTracking();
        }
    }

    @Override
    public void onVideoError(int what, int extra) {
        super.onVideoError(what, extra);
        if (reportEnabled) {
            if (lastResumeTime != 0) {
                playTimeMillis += System.currentTimeMillis() - lastResumeTime;
                lastResumeTime = 0;
            }
            startTracking();
        }
        // Always reported, with the player's what code as the error code, regardless of
        // reportEnabled.
        reportPlayEvent("player_error", what, "what = " + what + ", extra = " + extra,
                "", "error", 0);
    }
}
