/*
 * Turns a MediaSource into a MediaSpec and stream type for the player and reports it, or an error
 * code, to its SessionListener. prepare takes one of three paths. A URL plays as OPEN_URL with no
 * metadata. An offline source is built from its completed download. Any other source fetches its
 * metadata from the server by video id. Both metadata paths send the metadata through
 * onJsonMessage before onPrepared, and once close is called, later results and errors are dropped.
 */
package app.drm;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.vdo.util.ErrorCatalog;
import b6.DownloadOptions;
import d6.ErrorMessages;
import d6.MediaMetadataParser;
import l6.PrefStore;
import media.PlayerSnapshot;
import n6.DiagUtils;
import offline.download.DownloadManagerHolder;
import offline.download2.VdoReporter;
import session.VdoSessionFactory;
import v6.VdoErrorInfo;
import y6.MediaSource;

/**
 * Prepares one load of a video: fetches its metadata, picks the engine by its delivery type and
 * builds what the engine plays from. A URL to play needs no metadata, and a downloaded video is
 * played from what its download keeps.
 */
class PlayerSession {
    private static final String TAG = "PlayerSession";

    /** A silent session reloads what the player already shows, so it announces nothing. */
    final boolean silent;

    private final Context context;
    private final String playerViewId;
    private final MediaSource mediaInfo;
    private final PlayerSnapshot snapshot;
    private final SessionListener listener;
    private boolean closed;

    interface SessionListener {
        void onPrepared(Object token, PlaybackListener.MediaSpec mediaSpec, StreamType streamType, DownloadOptions options);

        void onPrepareError(Object token, VdoErrorInfo error);

        /** The video's metadata, as fetched. */
        void onJsonMessage(String metadata);
    }

    PlayerSession(Context context, String playerViewId, MediaSource mediaInfo, PlayerSnapshot snapshot, boolean download,
                  VdoReporter reporter, SessionListener listener) {
        this.context = context.getApplicationContext();
        this.playerViewId = playerViewId;
        this.mediaInfo = mediaInfo;
        this.snapshot = snapshot;
        // A session made for a download is not silent; any other session is.
        this.silent = !download;
        this.listener = listener;
    }

    /**
     * The token is passed back unchanged with the result or the error, so the listener can match
     * it to this request.
     */
    void prepare(Context context, Object token) {
        if (mediaInfo.url != null) {
            // A plain URL needs no id, metadata or title; the URL itself serves as the video id.
            deliverSpec(token, null, StreamType.OPEN_URL, mediaInfo.url, null, null, null, null);
            return;
        }
        final String videoId;
        try {
            // With playbackInfo present, the id is decoded from it; otherwise mediaId is used. A
            // decode exception and a null id both fail with 4101.
            videoId = mediaInfo.playbackInfo != null ? DiagUtils.decodeKey(mediaInfo.playbackInfo) : mediaInfo.mediaId;
        } catch (Exception e) {
            fail(token, 4101, null);
            return;
        }
        if (videoId == null) {
            fail(token, 4101, null);
            return;
        }
        if (mediaInfo.offline) {
            prepareOffline(token, videoId);
            return;
        }
        // The metadata URL is META_URL followed by the id, and it is fetched with the source's
        // otp.
        new metadata.PlayerSession(context).fetch(metadata.PlayerSession.META_URL + videoId, mediaInfo.otp, mediaInfo, new metadata.PlayerSession.Callback() {
            @Override
            public void onStart(Object source, int inFlightCount, String onlineState, boolean isFetchRetried) {
            }

            @Override
            public void onSuccess(Object source, int inFlightCount, String meta, long responseSize, String metaUrl,
                                  String languageCode) {
                onMetadata(token, meta, videoId);
            }

            @Override
            public void onFailure(Object source, int inFlightCount, String errorMessage, Throwable throwable,
                                  String metaUrl, String languageCode) {
                int code = metadata.PlayerSession.errorCode(throwable);
                // For code 5124 the server's text is dropped, so fail falls back to the standard
                // message for that code; other failures use the message field of the response body
                // when there is one.
                fail(token, code, code == 5124 ? null : serverMessage(errorMessage));
            }
        });
    }

    private void onMetadata(Object token, String meta, String videoId) {
        if (closed) return;
        final StreamType type;
        final String title;
        final String annotations;
        try {
            JSONObject json = new JSONObject(meta);
            // The error catalogue is updated from the metadata before the metadata is parsed
            // further.
            ErrorCatalog.getInstance(context).update(json);
            MediaMetadataParser parser = new MediaMetadataParser(meta);
            // Only the first delivery type is used. An unknown label or an empty list throws, and
            // the catch below turns it into a failure with 3100.
            type = streamType(parser.getTypes()[0]);
            title = parser.getTitle();
            // Annotations are passed on as Base64 of the JSON array text, or as null when the
            // metadata has none.
            annotations = json.has("annotations")
                    ? Base64.encodeToString(json.getJSONArray("annotations").toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    : null;
        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            fail(token, 3100, null);
            return;
        }
        listener.onJsonMessage(meta);
        deliverSpec(token, meta, type, videoId, title, annotations, null, null);
    }

    /**
     * A completed download plays from the download cache with its stored license: its metadata and
     * offline info are built from what the download keeps.
     */
    private void prepareOffline(Object token, String videoId) {
        final String meta;
        final String offlineInfo;
        final String title;
        final Download download;
        try {
            download = DownloadManagerHolder.getDownloadTracker(context).getDownload(videoId);
            // A missing download, or one in any state other than completed, fails with 5161.
            if (download == null || download.state != Download.STATE_COMPLETED) {
                fail(token, 5161, null);
                return;
            }
            // The request data is JSON whose dlspec field is itself JSON text, holding the
            // manifest url and the license serverUrl.
            JSONObject data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
            JSONObject spec = new JSONObject(data.getString("dlspec"));
            // The metadata is rebuilt in the server's shape with a single dash type, so an offline
            // video always plays as DASH.
            meta = new JSONObject().put("title", data.optString("title")).put("description", data.optString("description"))
                    .put("duration", data.getString("duration")).put("licenseUrl", spec.getString("serverUrl"))
                    .put("types", new JSONArray().put("dash")).put("urls", new JSONObject().put("dash", spec.getString("url")))
                    .toString();
            title = new MediaMetadataParser(meta).getTitle();
            byte[] keySetId = download.request.keySetId;
            // The offline info holds the manifest url and the stored key set id in Base64; the id
            // is left empty when the download stores none.
            offlineInfo = new JSONObject().put("ext_manf", spec.getString("url"))
                    .put("ext_k", keySetId != null ? Base64.encodeToString(keySetId, Base64.NO_WRAP) : "").toString();
        } catch (IOException | JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any JSON or I/O failure while reading the download fails with 5160.
            fail(token, 5160, null);
            return;
        }
        listener.onJsonMessage(meta);
        deliverSpec(token, meta, StreamType.DASH, videoId, title, null, offlineInfo, download);
    }

    private void deliverSpec(Object token, String meta, StreamType type, String videoId, String title, String annotations,
                             String offlineInfo, Download download) {
        if (closed) return;
        // The options come from the shared session factory, keyed by the video id and by whether
        // the source is offline.
        DownloadOptions options = VdoSessionFactory.getInstance().getOptions(videoId, mediaInfo.offline);
        // The renderer is named by the source's mediaId when it is set, and by the resolved video
        // id otherwise.
        Renderer renderer = new Renderer(mediaInfo.mediaId != null ? mediaInfo.mediaId : videoId, mediaInfo.offline, false,
                mediaInfo.isLocal, true);
        // A snapshot resumes from its position cast to int and carries its tracks and mute state.
        // Without one, playback starts at 0, unmuted, with no tracks.
        int startIndex = snapshot != null ? (int) snapshot.position : 0;
        PlaybackListener.MediaSpec spec = new PlaybackListener.MediaSpec(mediaInfo, meta, startIndex, title,
                snapshot != null ? snapshot.tracks : null, options, offlineInfo, playerViewId, download, renderer,
                PrefStore.getInstance().getSpeed(context), false, false, null, annotations,
                snapshot != null && snapshot.muted);
        listener.onPrepared(token, spec, type, options);
    }

    private void fail(Object token, int code, String message) {
        if (closed) return;
        // When no message is given, the standard message for the code from ErrorMessages is used.
        listener.onPrepareError(token, new VdoErrorInfo(code, message != null ? message : ErrorMessages.messageFor(code), -1));
    }

    /** The "message" of a JSON error answer, or null. */
    private static String serverMessage(String body) {
        try {
            return new JSONObject(body).optString("message", null);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Labels must match exactly; an unmatched label throws instead of returning null.
     */
    static StreamType streamType(String label) {
        for (StreamType type : StreamType.values()) {
            if (type.getLabel().equals(label)) return type;
        }
        throw new IllegalArgumentException("unknown delivery type " + label);
    }

    /**
     * Closing does not stop a fetch in flight; it only makes later results and errors be ignored.
     */
    void close() {
        closed = true;
    }
}
