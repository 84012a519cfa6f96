/*
 * Turns a video's credentials into DownloadOptions in three steps. The entry point builds the
 * license request's JSON, fetch asks PlayerSession for the metadata, and onMetadata reads the DASH
 * URL and captions before TrackExtractor lists the manifest's tracks. One cancelled flag is shared
 * by every callback; each fetch resets it and cancel sets it, so an instance follows only its
 * latest fetch. Errors become VdoErrorInfo through error, whose message defaults to ErrorMessages'
 * text for the code.
 */
package offline;

import android.content.Context;

import androidx.media3.exoplayer.offline.DownloadHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import d6.ErrorMessages;
import d6.MediaMetadataParser;
import metadata.PlayerSession;
import n6.DiagUtils;
import offline.download2.TrackExtractor;
import offline.download2.TrackList;
import v6.OfflineSource;
import v6.VdoErrorInfo;

/**
 * Fetches what a video offers to download: its metadata, then the tracks of its DASH manifest.
 * The listener hears on the main thread, once, unless the fetch is cancelled first.
 */
public class OptionsDownloader {
    private final Context context;
    /**
     * Set by cancel and cleared at the start of each fetch; notifyError and onTracks read it
     * before they call the listener.
     */
    private boolean cancelled;

    public interface OptionsListener {
        void onOptionsReceived(DownloadOptions options);

        void onOptionsNotReceived(VdoErrorInfo error);
    }

    public OptionsDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The options of a video opened by an otp and its playbackInfo. */
    public void fetchOptionsWithOtp(String otp, String playbackInfo, String playerId, OptionsListener listener) {
        try {
            // Any failure here, including playbackInfo that is not Base64 JSON with a videoId,
            // lands in the catch below. That catch reports code 4101 straight to the listener,
            // without the cancel check.
            String videoId = DiagUtils.decodeKey(playbackInfo);
            fetch(videoId, otp, new JSONObject().put("token", otp).put("videoId", videoId).put("playbackInfo", playbackInfo),
                    playerId, listener);
        } catch (Exception e) {
            listener.onOptionsNotReceived(error(4101, null));
        }
    }

    /** The options of a video opened by a token and its id. */
    public void fetchOptionsWithToken(String token, String videoId, String playerId, OptionsListener listener) {
        try {
            fetch(videoId, token, new JSONObject().put("token", token).put("videoId", videoId), playerId, listener);
        } catch (JSONException e) {
            listener.onOptionsNotReceived(error(4101, null));
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private void fetch(String videoId, String token, JSONObject authData, String playerId, OptionsListener listener) {
        // Clearing the flag here lets an instance fetch again after a cancel.
        cancelled = false;
        // For example, video "abc" with player "p1" appends "abc/player/p1" to META_URL, and
        // without a player id it appends just "abc".
        String url = PlayerSession.META_URL + videoId + (playerId != null ? "/player/" + playerId : "");
        new PlayerSession(context).fetch(url, token, null, new PlayerSession.Callback() {
            @Override
            public void onStart(Object source, int inFlightCount, String onlineState, boolean isFetchRetried) {
            }

            @Override
            public void onSuccess(Object source, int inFlightCount, String meta, long responseSize, String metaUrl,
                                  String languageCode) {
                onMetadata(videoId, token, authData.toString(), meta, listener);
            }

            @Override
            public void onFailure(Object source, int inFlightCount, String errorMessage, Throwable throwable,
                                  String metaUrl, String languageCode) {
                notifyError(listener, error(PlayerSession.errorCode(throwable), null));
            }
        });
    }

    private void onMetadata(String videoId, String token, String authData, String meta, OptionsListener listener) {
        final MediaMetadataParser parser;
        final String manifestUrl;
        final List<OfflineSource> captions = new ArrayList<>();
        try {
            parser = new MediaMetadataParser(meta);
            // A null URL means the metadata offers no DASH manifest, which is reported below as
            // not downloadable. Metadata that fails to parse gives code 3100 instead.
            manifestUrl = parser.getUrl("dash");
            parser.loadCaptionTracks(captions);
        } catch (JSONException e) {
            notifyError(listener, error(3100, null));
            return;
        }
        if (manifestUrl == null) {
            notifyError(listener, error(1001, "This video cannot be downloaded"));
            return;
        }
        new TrackExtractor().startExtraction(context, manifestUrl, new TrackExtractor.ExtractCallback() {
            @Override
            public void onTracks(String downloadPath, TrackList trackList) {
                // A cancel that arrives while the manifest is being read drops the result.
                if (cancelled) return;
                try {
                    String[] posters = parser.getPosterUrls();
                    JSONObject json = new JSONObject(meta);
                    // The license URL is read from the metadata and only the first poster is kept.
                    // The duration, read as whole seconds in text, is scaled to ms, so "90" gives
                    // 90000. A missing duration gives 0, while a value such as "90.5" throws
                    // NumberFormatException and reports 3100.
                    listener.onOptionsReceived(new DownloadOptions(videoId, manifestUrl, parser.getUrlFromMetadata(), token,
                            authData, posters != null && posters.length > 0 ? posters[0] : null, captions, trackList.tracks,
                            Long.parseLong(json.optString("duration", "0")) * 1000,
                            new DownloadOptions.Metadata(videoId, parser.getTitle(), parser.getDescription())));
                } catch (JSONException | NumberFormatException e) {
                    listener.onOptionsNotReceived(error(3100, null));
                }
            }

            @Override
            public void onError(IOException e) {
                // Live manifests get their own message. Any other IO failure, such as an
                // unreachable manifest, says the download could not start, and both cases use code
                // 1001.
                notifyError(listener, error(1001, e instanceof DownloadHelper.LiveContentUnsupportedException
                        ? "Downloading live content unsupported" : "Failed to start download"));
            }
        });
    }

    private void notifyError(OptionsListener listener, VdoErrorInfo error) {
        if (!cancelled) listener.onOptionsNotReceived(error);
    }

    private static VdoErrorInfo error(int code, String message) {
        return new VdoErrorInfo(code, message != null ? message : ErrorMessages.messageFor(code), -1);
    }
}
