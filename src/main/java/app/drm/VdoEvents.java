/*
 * Records player events and playback statistics on a statistics session: events go through
 * logEvent under a category such as "drm" or "buffering", and one-off values go through putData
 * under a fixed key, where a later value replaces the earlier one. getPlayerState maps media3's
 * state and play-when-ready flag onto this class's own status codes.
 */
package app.drm;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import org.json.JSONException;
import org.json.JSONObject;

import session.VdoSession;

/**
 * Writes the player's events into a statistics session's record. A missing session takes nothing.
 */
final class VdoEvents {
    /**
     * These codes are this class's own and do not follow media3's Player.STATE_* numbering.
     */
    static final int STATE_PLAYING = 0;
    static final int STATE_PAUSED = 1;
    static final int STATE_BUFFERING = 2;
    static final int STATE_NOT_STARTED = 3;
    static final int STATE_ENDED = 4;

    private VdoEvents() {
    }

    static void reportPlaybackStats(VdoSession session, PlaybackStats stats) throws JSONException {
        if (session == null) return;
        // The four totals are stored as one JSON text under one key, so each call replaces the
        // previous snapshot.
        session.getOptions().putData("playbackStats", new JSONObject().put("playTimeMs", stats.getTotalPlayTimeMs())
                .put("rebufferTimeMs", stats.getTotalRebufferTimeMs()).put("rebuffers", stats.totalRebufferCount)
                .put("seeks", stats.totalSeekCount).toString());
    }

    static void reportDrmEvent(VdoSession session, String event) {
        if (session != null) session.getOptions().logEvent("drm", event);
    }

    static void reportPlayerEvent(VdoSession session, String event) {
        if (session != null) session.getOptions().logEvent("player", event);
    }

    static void reportBuffering(VdoSession session, boolean started) {
        if (session != null) session.getOptions().logEvent("buffering", started ? "start" : "end");
    }

    static void reportVideoSize(VdoSession session, int width, int height, float pixelRatio) {
        if (session != null) session.getOptions().putData("videoSize", width + "x" + height + "@" + pixelRatio);
    }

    static void reportAudioDecoder(VdoSession session, String decoder) {
        if (session != null) session.getOptions().putData("audioDecoder", decoder);
    }

    static void reportVideoDecoder(VdoSession session, String decoder) {
        if (session != null) session.getOptions().putData("videoDecoder", decoder);
    }

    /** The player's state as a status report tells it. */
    static int getPlayerState(boolean started, int playbackState, boolean playWhenReady) {
        // Ended is tested first, so a finished playback reports ENDED even when started is false;
        // after that, an idle player or one not started reports NOT_STARTED.
        if (playbackState == Player.STATE_ENDED) return STATE_ENDED;
        if (!started || playbackState == Player.STATE_IDLE) return STATE_NOT_STARTED;
        if (playbackState == Player.STATE_BUFFERING) return STATE_BUFFERING;
        // Only a ready state reaches here: started, READY and playWhenReady false give
        // STATE_PAUSED (1).
        return playWhenReady ? STATE_PLAYING : STATE_PAUSED;
    }
}
