/*
 * Plays HLS streams whose URL and track info come from a metadata service, on top of
 * VdoExoPlayerBase. startPlaybackWith clears and, when enabled, reloads caption tracks, installs a
 * cookie handler if none exists, builds playback data, then posts fetchMeta to a dedicated network
 * thread. requestMetaData makes a blocking GET and decodes the Base64 JSON reply into the stream
 * URL, ids, duration and track info. It also posts any annotations to the main handler, stores
 * response cookies and sends message 2; HTTP or parse failures become message 1 with a
 * PlayerError. buildMediaItem then builds an HLS item from hlsUrl, with any captions added as
 * WebVTT subtitles.
 */
package app.drm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import p6.Sample;

import app.vdo.util.PlayerUtils;

import d6.ErrorMessages;
import d6.MediaMetadataParser;

import v6.PlaybackInfo;
import v6.PlaybackData;
import v6.OfflineSource;

import androidx.media3.exoplayer.offline.Download;

import serial.DataSourceSerializer;

import b6.DownloadOptions;

import y6.MediaSource;

import n6.DiagUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HlsPlayer extends VdoExoPlayerBase {
    /**
     * Cookie manager for this class, installed as the default only when no handler exists;
     * storeCookies writes into whichever default handler is set.
     */
    private static final CookieManager cookieManager;

    /**
     * Runs the blocking network calls off the main thread; the thread starts in the constructor,
     * so each instance owns one live thread until dispose.
     */
    private final Handler networkHandler;
    private final HandlerThread networkThread = new HandlerThread("VdoHls:NetworkThread");

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Filled by requestMetaData on the network thread and cleared by stop; buildMediaItem relies
     * on hlsUrl having been set.
     */
    private String hlsUrl;
    /**
     * Decoded metadata JSON, kept so it can be reported.
     */
    private String metaJson;

    public HlsPlayer(@NonNull Context context, @NonNull Player internalPlayer,
                     @NonNull SurfaceView surfaceView, @Nullable DownloadOptions dOptions) {
        super(context, internalPlayer, surfaceView, dOptions);
        this.networkThread.start();
        this.networkHandler = new Handler(this.networkThread.getLooper());
    }

    // read stream into a string object
    private String readStream(InputStream inputStream) throws IOException {
        // Lines are joined without separators because readLine drops line endings, so "a\nb"
        // becomes "ab".
        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    // extract 'Set-Cookie' information from http response headers
    private void storeCookies(Map<String, List<String>> headers) {
        // With no headers there is nothing to store.
        if (headers == null) {
            return;
        }
        // Casts the current default handler, which installCookieHandler set to cookieManager if no
        // handler existed.
        CookieManager msCookieManager = (CookieManager) CookieHandler.getDefault();
        List<String> cookiesList = headers.get("Set-Cookie");
        if (cookiesList != null) {
            for (String str: cookiesList) {
                // generate httpcookie object from set-cookie string
                List<HttpCookie> httpCookieList = HttpCookie.parse(str);
                // only the first cookie of each header is stored
                HttpCookie httpCookie = httpCookieList.get(0);
                // set cookies
                msCookieManager.getCookieStore().add(null, httpCookie);
            }
        }
    }

    // send the parsed annotations to the metadata listener
    private void deliverAnnotations(Sample[] samples) {
        // If the listener holder returns null, the samples are dropped.
        final PlaybackListener.TracksCallback metadataEmitter = (PlaybackListener.TracksCallback) this.metadataListener.get();
        if (metadataEmitter != null) {
            metadataEmitter.onTracks(samples);
        }
    }

    // call playback data server to get data required for playing hls video using 'vdoId'
    // this method is executed on the network thread
    private void fetchMeta(@NonNull PlaybackListener.MediaSpec mediaSpec) {
        // Only IOException and JSONException become player errors here: 5124 for a network failure
        // and 3100 for malformed JSON.
        try {
            requestMetaData(mediaSpec.mediaSource.mediaId);
        } catch (IOException exception) {
            DiagUtils.logError("VdoHls", "meta data error: " + Log.getStackTraceString(exception));
            String errMsg = ErrorMessages.messageFor(5124);
            ErrorDetail epErr = new ErrorDetail("IOException", -1, null, exception.getMessage());
            this.mainHandler.obtainMessage(1,
                new PlayerError(5124, errMsg, epErr)).sendToTarget();
        } catch (JSONException exception) {
            DiagUtils.logError("VdoHls", "meta data error: " + Log.getStackTraceString(exception));
            String errMsg = ErrorMessages.messageFor(3100);
            ErrorDetail epErr = new ErrorDetail("JSONException", -1, null, exception.getMessage());
            this.mainHandler.obtainMessage(1,
                    new PlayerError(3100, errMsg, epErr)).sendToTarget();
        }
    }

    // try to get the error message from the meta data server response
    @Nullable
    private static String extractErrorMessage(String errResponse) {
        try {
            // The Base64 text is decoded and read as JSON; any failure, such as invalid Base64 or
            // a missing message key, returns null, and the caller falls back to the default
            // message for the code.
            String decoded = new String(Base64.decode(errResponse, Base64.DEFAULT));
            JSONObject respObj = new JSONObject(decoded);
            final String msg = respObj.getString("message");
            return msg;
        } catch (Exception e) {
        }
        return null;
    }

    // call playback data server to get data required for playing video using 'vdoId'
    private void requestMetaData(String id) throws IOException, JSONException {

        final String urlStr = "https://media-meta.example/a/?p=hls&o=" + id;
        final URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // getResponseCode opens the connection and blocks until the server replies, which is why
        // this runs on the network thread.
        final int responseCode = connection.getResponseCode();
        DiagUtils.logInfo("VdoHls", "response code = " + responseCode);

        StringBuilder sb = new StringBuilder();
        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            // response data is base64-encoded
            String response_encoded = sb.toString();
            // The Base64 body is decoded into a JSON string, which is kept in metaJson and then
            // parsed.
            String response_decoded = new String(Base64.decode(response_encoded, Base64.DEFAULT));
            DiagUtils.logInfo("response_decoded", response_decoded);
            this.metaJson = response_decoded;
            JSONObject respObj = new JSONObject(response_decoded);

            // url, id, title and duration are required, and a missing one throws a JSONException
            // that fetchMeta turns into error 3100; description is optional and defaults to NA.
            final String url2 = respObj.getString("url");
            DiagUtils.logInfo("targetUrl", url2);
            this.hlsUrl = url2;
            this.mediaKey = respObj.getString("id");
            this.sessionToken = respObj.getString("title");
            this.sessionId = respObj.has("description") ? respObj.getString("description") : "NA";
            // Duration arrives as whole seconds in a string, so "95" becomes 95000 ms.
            this.durationMs = Integer.parseInt(respObj.getString("duration")) * 1000;

            this.trackInfo = new PlaybackInfo(1, this.mediaKey, this.sessionToken,
                this.sessionId, this.durationMs);

            // parse annotations data (if present) from the meta data response
            try {
                // Annotation problems are only logged, so a bad annotations field does not block
                // playback.
                if (respObj.has("annotations")) {
                    final String annotationsStr = respObj.getString("annotations");
                    parseAnnotations(annotationsStr);
                }
            } catch (Exception e) {
                DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
            }

            // report meta data
            try {
                reportMetaData(this.metaJson);
            } catch (Exception e) {
                DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
            }

            // store any cookies of the response in the CookieManager object
            storeCookies(connection.getHeaderFields());

            // Sent only after the fields above are set, so whatever handles message 2 finds hlsUrl
            // and trackInfo filled.
            this.mainHandler.obtainMessage(2).sendToTarget();
        } else { // failure
            DiagUtils.logInfo("VdoHls", "meta call failed: " + responseCode);
            InputStream errStream = connection.getErrorStream();
            String errResponse;
            try {
                // When there is no error body, or reading it fails, the placeholder metaError is
                // used as the detail.
                errResponse = (errStream != null) ? readStream(errStream) : "metaError";
            } catch (IOException e) {
                DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
                errResponse = "metaError";
            }

            // Example: a 403 gives 5122 and may use the server's own message, a 502 gives 5123,
            // and a redirect such as 302 keeps 5120.
            int code = 5120;
            String errMessage = null;
            if (responseCode >= 400 && responseCode < 500) {
                code = 5122;
                // try to get the error message from the response
                errMessage = extractErrorMessage(errResponse);
            } else if (responseCode >= 500 && responseCode < 600) {
                code = 5123;
            }
            if (errMessage == null) {
                errMessage = ErrorMessages.messageFor(code);
            }
            // The detail keeps the status, the request URL and the raw error body.
            ErrorDetail epErr = new ErrorDetail("metaError", responseCode, urlStr, errResponse);
            this.mainHandler.obtainMessage(1, new PlayerError(code, errMessage, epErr)).sendToTarget();
        }
    }

    private void reportMetaData(String meta) {
        // Stores the raw metadata under hlsMeta when an event logger exists; otherwise the report
        // is skipped.
        if (this.eventLogger != null) { // safety check
            this.eventLogger.putData("hlsMeta", meta);
        }
    }

    // parse player annotations if present for this video
    private void parseAnnotations(@NonNull String annotationsStr) throws JSONException {
        // An empty result posts nothing; otherwise delivery is posted to the main handler, so the
        // listener runs on that handler's thread and not on the network thread.
        final Sample[] samples = DiagUtils.parseSamples(annotationsStr);
        if (samples.length == 0) {
            return;
        }
        // deliver the parsed annotations to the metadata listener
        this.mainHandler.post(() -> deliverAnnotations(samples));
    }

    private void installCookieHandler() {
        // Leaves any existing default handler in place.
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @NonNull
    @Override
    protected MediaItem buildMediaItem(@NonNull Handler listenerHandler, @NonNull String drmAegisUrl, @Nullable PlayerUtils.SecurityLevel securityLevel) {
        // The explicit HLS MIME type makes the player use HLS parsing whatever the URL looks like.
        final Uri uri = Uri.parse(this.hlsUrl);
        final MediaItem.Builder builder = new MediaItem.Builder();
        final MediaItem mediaItem = builder.setUri(uri).setMimeType("application/x-mpegURL").build();
        // Without captions, the plain item is returned.
        if (this.captionTracks.isEmpty()) {
            return mediaItem;
        }
        try { // attach additional caption tracks, if available (delivered along with playback data)
            List<MediaItem.SubtitleConfiguration> captionItems = new ArrayList<>();
            // Each caption track is added as a WebVTT subtitle with its language and label.
            for (OfflineSource subInfo: this.captionTracks) {
                final Uri subtitleUri = Uri.parse(subInfo.getUrl());
                final MediaItem.SubtitleConfiguration subConfig = new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType("text/vtt").setLanguage(subInfo.getLanguage()).setLabel(subInfo.getLabel()).build();
                captionItems.add(subConfig);
            }
            final MediaItem mediaItem1 = mediaItem.buildUpon().setSubtitleConfigurations(captionItems).build();
            return mediaItem1;
        } catch (Exception e) {
            DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
        }
        return mediaItem;
    }

    @NonNull
    @Override
    protected PlayerError createPlayerError(@NonNull PlaybackException error) {
        // Follows the same mapping as the external player but has no DRM or crypto cases; a
        // playlist error with no HTTP status gets 5130 here, and the detail text is null when
        // there is no cause.
        ExoPlaybackException epError = (ExoPlaybackException) error;
        int errorType = epError.type;

        String type = "";
        if (errorType == ExoPlaybackException.TYPE_SOURCE) {
            type = "source";
        } else if (errorType == ExoPlaybackException.TYPE_RENDERER) {
            type = "renderer";
        } else {
            type = "unexpected";
        }
        int code;
        Exception cause = null;
        String url = null;
        int responseCode = -1;

        // source type
        if (errorType == ExoPlaybackException.TYPE_SOURCE) {
            cause = epError.getSourceException();

            if (cause instanceof HttpDataSourceException) {
                // an error occurred while reading some bytes
                try {
                    url = ((HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException ignored) {
                }
                if (cause instanceof  InvalidResponseCodeException) {
                    InvalidResponseCodeException exception = (InvalidResponseCodeException) cause;
                    responseCode = exception.responseCode;
                }

                // Example: a 404 on a segment URL without m3u8 gives 5112, and a 500 on the
                // playlist gives 5133.
                if (url != null && url.contains("m3u8")) {
                    if (responseCode >= 400 && responseCode < 500) {
                        code = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        code = 5133;
                    } else {
                        // possibly this is an invalid m3u8 play list file
                        code = 5130;
                    }
                } else {
                    if (responseCode >= 400 && responseCode < 500) {
                        code = 5112;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        code = 5113;
                    } else {
                        code = 5114;
                    }
                }
            } else if (cause instanceof ParserException) {
                code = 6130;
            } else {
                code = 5110;
            }
        } else if (errorType == ExoPlaybackException.TYPE_RENDERER) {
            cause = epError.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                code = 6122;
            } else {
                code = 6120;
            }
        } else {
            cause = epError.getUnexpectedException();
            if (isSurfaceError(cause)) {
                // invalid surface
                code = 6121;
            } else {
                code = 6101;
            }
        }

        final ErrorDetail epErr = new ErrorDetail(type, responseCode, url,
                (cause != null) ? Log.getStackTraceString(cause) : null);
        StringBuilder sb = new StringBuilder();
        sb.append("epError: ").append(epErr.toString()).append("--").append(Log.getStackTraceString(epError));
        DiagUtils.logError("VdoHls", sb.toString());
        final String errMsg = ErrorMessages.messageFor(code);
        return new PlayerError(code, errMsg, epErr);
    }

    @Override
    protected void onPrepareRequested() {
    }

    @Override
    public void onReady() {
        super.onReady();
    }

    @NonNull
    @Override
    public PlaybackData getPlaybackData() {
        return super.playbackData;
    }

    // the network thread fetches the metadata of each prepare, so it stops only with the player
    @Override
    public void dispose() {
        super.dispose();
        // quit drops any fetch that is still queued; a request that is already running finishes
        // first.
        this.networkThread.quit();
    }

    @Override
    public void stop() { // clean-up
        super.stop(); // call parent 'stop()'
        // Cleared so that a later prepare cannot reuse the previous stream URL; the network thread
        // keeps running.
        this.hlsUrl = null;
        this.metaJson = null;
    }

    // prepare caption tracks and playback data, then fetch the hls meta data on the network thread
    @Override
    protected void startPlaybackWith(@NonNull PlaybackListener.MediaSpec mediaSpec) {
        // fetch and parse caption metadata, if enabled; parse failures are only logged
        try {
            // Cleared on every start so that captions from the previous media are not attached.
            captionTracks.clear();
            if (mediaSpec.renderer.hasCaptions()) {
                // fetch any caption/subtitle tracks
                final MediaMetadataParser mediaMetadataParser = new MediaMetadataParser(mediaSpec.mediaId);
                mediaMetadataParser.loadCaptionTracks(captionTracks);
            }
        } catch (JSONException e) {
            // Only a JSONException is caught here; the list keeps whatever tracks were added
            // before the error.
            DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
        }
        installCookieHandler();

        // fetch and parse meta data
        try {
            MediaMetadataParser mediaMetadataParser = new MediaMetadataParser(mediaSpec.mediaId);
            final Download dataSource = mediaSpec.dataSource;
            // A missing data source is serialized as an empty string.
            String dataSourceStr = (dataSource != null) ? DataSourceSerializer.serialize(dataSource) : "";
            final MediaSource mediaSource = mediaSpec.mediaSource;
            this.playbackData = mediaMetadataParser.getPlaybackData(mediaSource.otp, mediaSource.playbackInfo, dataSourceStr);
        } catch (Exception e) {
            DiagUtils.logError("VdoHls", Log.getStackTraceString(e));
            // An empty PlaybackData replaces a failed parse, and the metadata fetch still runs.
            this.playbackData = new PlaybackData();
        }

        // Posted last, so captionTracks and playbackData are in place before the network fetch can
        // report success.
        this.networkHandler.post(() -> fetchMeta(mediaSpec));
    }
}
