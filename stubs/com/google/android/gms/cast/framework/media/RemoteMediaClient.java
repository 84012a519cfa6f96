/*
 * Stand-in for Google Cast, which no registry here serves, and for the receiver device that it
 * talks to: the receiver takes a load request, buffers, then plays or waits paused, reports its
 * status to callbacks and its progress about every second to progress listeners, and pauses,
 * plays, seeks, changes rate and stops when asked. It renders nothing: a loaded item lasts the
 * duration that the SDK's custom data ("meta" with "duration" in seconds) gives it, and goes idle
 * with the reason "finished" when it has played to its end.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    /** Hears the receiver's status; each method does nothing unless overridden. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private static final long TICK_MS = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new HashMap<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long[] activeTrackIds;
    private long positionMs;
    private long durationMs;
    private double rate = 1.0;
    private boolean autoplay;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
            positionMs = Math.min(durationMs, positionMs + (long) (TICK_MS * rate));
            for (ProgressListener listener : progressListeners.keySet()) listener.onProgressUpdated(positionMs, durationMs);
            if (positionMs >= durationMs) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public void load(MediaLoadRequestData request) {
        mediaInfo = request.getMediaInfo();
        activeTrackIds = request.getActiveTrackIds();
        autoplay = request.getAutoplay() == null || request.getAutoplay();
        positionMs = Math.max(0, request.getCurrentTime());
        JSONObject customData = mediaInfo.getCustomData();
        try {
            durationMs = new JSONObject(customData.getString("meta")).getLong("duration") * 1000;
        } catch (Exception e) {
            durationMs = 0;
        }
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        // the receiver has buffered once the main thread comes round again
        handler.post(() -> setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE));
    }

    public void play() {
        if (hasMediaSession() && playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void pause() {
        if (hasMediaSession() && playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void seek(MediaSeekOptions options) {
        positionMs = Math.max(0, Math.min(durationMs, options.getPosition()));
        for (ProgressListener listener : progressListeners.keySet()) listener.onProgressUpdated(positionMs, durationMs);
        notifyStatus();
    }

    public void stop() {
        if (hasMediaSession()) setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
    }

    /**
     * No range is checked here, where the library rejects rates outside 0.5 to 2.0. Each tick adds
     * 1000 times the rate in ms, so rate 0 keeps the item playing in place for ever.
     */
    public void setPlaybackRate(double rate) {
        this.rate = rate;
        notifyStatus();
    }

    public void setActiveMediaTracks(long[] trackIds) {
        activeTrackIds = trackIds;
        notifyStatus();
    }

    /**
     * Callbacks run at once on the caller's thread, where the library sends a request to the
     * receiver and returns a pending result.
     */
    public void requestStatus() {
        notifyStatus();
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return hasMediaSession() ? new MediaStatus(playerState, idleReason, activeTrackIds) : null;
    }

    public int getPlayerState() {
        return playerState;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getApproximateStreamPosition() {
        return positionMs;
    }

    public long getStreamDuration() {
        return durationMs;
    }

    public double getPlaybackRate() {
        return rate;
    }

    public void registerCallback(Callback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * periodMs is stored but never read. Listeners hear of progress on every one-second tick while
     * playing and on each seek, whatever period they asked for.
     */
    public void addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.put(listener, periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    private void setState(int state, int reason) {
        handler.removeCallbacks(tick);
        playerState = state;
        idleReason = reason;
        if (state == MediaStatus.PLAYER_STATE_PLAYING) handler.postDelayed(tick, TICK_MS);
        notifyStatus();
    }

    private void notifyStatus() {
        for (Callback callback : callbacks) callback.onStatusUpdated();
    }
}
