/*
 * Static helpers that write a playback's events and values onto a DownloadOptions record. Events
 * go through logEvent as a name with a string payload. Values such as the video bitrate, tags and
 * license times go through putData as decimal or plain strings.
 */
package app.drm;

import androidx.media3.common.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import b6.DownloadOptions;
import v6.Track;

/**
 * Writes a playback's events and data into its analytics record: tracks, seeks, load state,
 * errors, license times and the license server's tags.
 */
final class EventSender {
    private EventSender() {
    }

    /**
     * Logs each selected track as a JSON object of type, bitrate and language. Each video track
     * also stores its bitrate, so with two video tracks the later one's value remains.
     */
    static void sendTracks(DownloadOptions options, Track[] selected) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (Track track : selected) {
            tracks.put(new JSONObject().put("type", track.type).put("bitrate", track.bitrate).put("language", track.language));
            if (track.type == C.TRACK_TYPE_VIDEO) options.putData("bitrate", String.valueOf(track.bitrate));
        }
        options.logEvent("tracks", tracks.toString());
    }

    static void sendSeekEvent(DownloadOptions options, boolean seeking, int positionSeconds) {
        // The event is "seek" when seeking is true and "seeked" otherwise, each carrying the
        // position in seconds.
        options.logEvent(seeking ? "seek" : "seeked", String.valueOf(positionSeconds));
    }

    static void sendPlaybackState(DownloadOptions options, boolean ready) {
        options.logEvent("loaded", ready ? "ready" : "prepared");
    }

    /** A load error, which ends the playback. */
    static void sendErrorEvent(DownloadOptions options, String tag, String deviceId, PlayerError error) throws JSONException {
        options.logEvent("loadError", describe(tag, deviceId, error).toString());
    }

    /** A playback error, or one the player recovers from by retrying. */
    static void sendEvent(DownloadOptions options, String tag, String deviceId, PlayerError error) throws JSONException {
        // A recoverable error is logged as recoveredError and any other as error; both carry the
        // same description as a load error.
        options.logEvent(error.detail.recoverable ? "recoveredError" : "error", describe(tag, deviceId, error).toString());
    }

    static void setTags(DownloadOptions options, String tags) {
        options.putData("tags", tags);
    }

    static void setTimestamp(DownloadOptions options, long licenseRequestMs) {
        options.putData("licenseRequestMs", String.valueOf(licenseRequestMs));
    }

    static void saveLicenseTimes(DownloadOptions options, long licenseRemainingSec, long playbackRemainingSec) {
        options.putData("licenseRemainingSec", String.valueOf(licenseRemainingSec));
        options.putData("playbackRemainingSec", String.valueOf(playbackRemainingSec));
    }

    /**
     * The description joins the caller's tag and device id with the error's code and message, and
     * with the source, status code and extra from its detail.
     */
    private static JSONObject describe(String tag, String deviceId, PlayerError error) throws JSONException {
        return new JSONObject().put("tag", tag).put("device", deviceId).put("code", error.code)
                .put("message", error.message).put("source", error.detail.source).put("status", error.detail.code)
                .put("extra", error.detail.extra);
    }
}
