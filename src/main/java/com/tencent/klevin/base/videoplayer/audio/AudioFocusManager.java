/*
 * Wraps Android audio focus for video playback. requestFocus asks the AudioManager for focus,
 * through AudioFocusRequest from Android O and the legacy listener call before it, and tells the
 * listener whether focus was granted, denied or deferred. Focus changes then arrive at
 * onAudioFocusChange, which maps each kind of loss to a configurable AudioFocusState, acts on it
 * through the listener and remembers it, so the next gain can undo it with restoreVolume or
 * resume. focusLock guards the three flags that link a request to later callbacks. The loss
 * states, gain type and stream type take effect on the next loss, request or applyAudioAttributes
 * call.
 */
package com.tencent.klevin.base.videoplayer.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.tencent.klevin.base.log.KlevinLogger;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    public interface AudioFocusListener {
        void onFocusGranted();
        void onFocusDenied();
        void pause();
        void resume();
        void mute();
        void onDelayedFocusGranted();
        void lowerVolume();
        void restoreVolume();
    }
    private static final String TAG = "KLEVIN_VideoPlayerAudioFocus";
    private Context context;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private AudioFocusListener listener;
    /**
     * Gain type for requests; setFocusGainType only replaces it with one of the four gain
     * constants.
     */
    private int focusGainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    /**
     * Action taken by the last loss, kept until a gain undoes it; null means there is nothing to
     * undo.
     */
    private AudioFocusState currentFocusState;
    /**
     * Actions for permanent loss, transient loss and ducking; by default the first two mute and
     * ducking lowers the volume.
     */
    private AudioFocusState permanentLossState = AudioFocusState.VOLUME_OFF;
    private AudioFocusState transientLossState = AudioFocusState.VOLUME_OFF;
    private AudioFocusState duckState = AudioFocusState.VOLUME_LOW;
    /**
     * Read only by applyAudioAttributes when attributes are unavailable; the legacy focus request
     * always names STREAM_MUSIC.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private AudioAttributes audioAttributes;
    private Object focusLock = new Object();
    private boolean focusGranted = false;
    /**
     * Set when the system deferred a request; the next AUDIOFOCUS_GAIN is then treated as the
     * deferred grant rather than as recovery from a loss.
     */
    private boolean focusDelayed = false;
    /**
     * Armed by any loss so that a later gain runs restoreFocusState.
     */
    private boolean resumeOnFocusGain = false;

    public AudioFocusManager(Context context, AudioFocusListener focusListener) {
        this.context = context;
        this.listener = focusListener;
        initAudioAttributes();
    }

    private void initAudioAttributes() {
        // Attributes exist only from Lollipop on; below it they stay null and player setup falls
        // back to the stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }
    }

    private void initAudioManager() {
        if (audioManager == null) {
            // Resolved lazily by requestFocus, so abandonFocus does nothing until a request was
            // made.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private void restoreFocusState() {
        // Nothing to undo when no loss was recorded or it was already restored.
        if (currentFocusState == null) {
            return;
        }
        // Both volume states are undone the same way, by restoreVolume, and a pause by resume; any
        // other state calls nothing but is still cleared.
        switch (currentFocusState) {
            case VOLUME_OFF:
            case VOLUME_LOW:
                KlevinLogger.info(TAG, "video volume on when audio focus gain");
                if (listener != null) {
                    listener.restoreVolume();
                }
                break;
            case PAUSE:
                KlevinLogger.info(TAG, "start video when audio focus gain");
                if (listener != null) {
                    listener.resume();
                }
                break;
            default:
                break;
        }
        // Cleared so a repeated gain does not restore twice.
        currentFocusState = null;
    }

    private void handleFocusLoss(AudioFocusState focusState) {
        switch (focusState) {
            case VOLUME_OFF:
                KlevinLogger.info(TAG, "video volume off when audio focus loss");
                if (listener != null) {
                    listener.mute();
                }
                break;
            case VOLUME_LOW:
                KlevinLogger.info(TAG, "video volume low when audio focus loss");
                if (listener != null) {
                    listener.lowerVolume();
                }
                break;
            case PAUSE:
                KlevinLogger.info(TAG, "pause video when audio focus loss");
                if (listener != null) {
                    listener.pause();
                }
                break;
            default:
                break;
        }
        // Overwrites any earlier loss: with defaults, a duck followed by a transient loss stores
        // VOLUME_OFF, and the next gain calls restoreVolume once.
        currentFocusState = focusState;
    }

    public void abandonFocus() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the request built by requestFocus is needed to abandon; without one
            // nothing is released.
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void applyAudioAttributes(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        // Attributes take precedence; streamType is used only when they are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioAttributes != null) {
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(streamType);
        }
    }

    public void setPermanentLossState(AudioFocusState permanentLossState) {
        this.permanentLossState = permanentLossState;
    }

    public void requestFocus(boolean delayed) {
        initAudioManager();
        if (audioManager == null) {
            return;
        }
        int requestResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(focusGainType)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(delayed);
            if (audioAttributes != null) {
                builder.setAudioAttributes(audioAttributes);
            }
            // Rebuilt on each call so the current gain type and delayed flag apply; kept for
            // abandonFocus.
            focusRequest = builder.build();
            requestResult = audioManager.requestAudioFocus(focusRequest);
        } else {
            requestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    focusGainType);
        }
        boolean delayedGain;
        synchronized (focusLock) {
            // An unknown result code leaves all flags as they were.
            switch (requestResult) {
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    focusGranted = false;
                    focusDelayed = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    focusGranted = true;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    focusGranted = false;
                    focusDelayed = true;
                    break;
                default:
                    break;
            }
            // Copied under the lock so the decision below works from one consistent value.
            delayedGain = focusDelayed;
        }
        // A deferred request calls neither method here; REQUEST_DELAYED leaves focusGranted false
        // and focusDelayed true, so both branches are skipped and the listener hears of it only
        // through onDelayedFocusGranted on a later gain.
        if (focusGranted && listener != null) {
            listener.onFocusGranted();
        } else if (!delayedGain && listener != null) {
            listener.onFocusDenied();
        }
    }

    public void setFocusGainType(int focusGainType) {
        // Any other value is ignored and the previous gain type stays.
        if (focusGainType != AudioManager.AUDIOFOCUS_GAIN
                && focusGainType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                && focusGainType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                && focusGainType != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            return;
        }
        this.focusGainType = focusGainType;
    }

    public void setTransientLossState(AudioFocusState transientLossState) {
        this.transientLossState = transientLossState;
    }

    public void setDuckState(AudioFocusState duckState) {
        this.duckState = duckState;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        KlevinLogger.info(TAG, "onAudioFocusChange: " + focusChange);
        switch (focusChange) {
            // Each kind of loss clears a pending deferral and arms resumeOnFocusGain before
            // applying the state configured for that kind.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (focusLock) {
                    focusDelayed = false;
                    resumeOnFocusGain = true;
                }
                handleFocusLoss(permanentLossState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized (focusLock) {
                    focusDelayed = false;
                    resumeOnFocusGain = true;
                }
                handleFocusLoss(transientLossState);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                synchronized (focusLock) {
                    focusDelayed = false;
                    resumeOnFocusGain = true;
                }
                handleFocusLoss(duckState);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // A deferred request takes priority: the gain is reported as onDelayedFocusGranted
                // and no earlier loss is restored.
                if (focusDelayed) {
                    synchronized (focusLock) {
                        focusDelayed = false;
                        resumeOnFocusGain = false;
                    }
                    if (listener != null) {
                        listener.onDelayedFocusGranted();
                    }
                    break;
                }
                // Only a gain that follows a loss restores anything; a gain with no prior loss is
                // ignored. With defaults, a duck calls lowerVolume and the following gain calls
                // restoreVolume.
                if (resumeOnFocusGain) {
                    synchronized (focusLock) {
                        resumeOnFocusGain = false;
                        focusDelayed = false;
                    }
                    restoreFocusState();
                }
                break;
            default:
                break;
        }
    }
}
