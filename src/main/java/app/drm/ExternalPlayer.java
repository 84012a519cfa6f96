/*
 * Plays media given directly by URL, with optional Widevine protection, on top of
 * VdoExoPlayerBase. startPlaybackWith parses the source and license URIs and installs a
 * process-wide cookie handler if none exists. It then builds playback data and posts message 2 to
 * the main handler; a bad URI instead posts message 1 with a PlayerError and stops there.
 * buildMediaItem turns the stored URIs into a MediaItem and attaches a DRM configuration only when
 * a license URI exists. createPlayerError maps ExoPlayer failures to numeric codes, messages and
 * details, and logs each one.
 */
package app.drm;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import app.vdo.util.PlayerUtils;

import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;

import d6.ErrorMessages;
import d6.MediaMetadataParser;

import v6.PlaybackData;

import b6.DownloadOptions;

import y6.MediaSource;

import n6.DiagUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

// media player implementation to support playback of external media
public final class ExternalPlayer extends VdoExoPlayerBase {
    /**
     * Shared by all instances of this class; it becomes the process default only when no cookie
     * handler is set, and accepts cookies only from the server that set them.
     */
    private static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Set by startPlaybackWith and read by buildMediaItem; licenseUri stays null for unprotected
     * media.
     */
    private Uri sourceUri;
    private Uri licenseUri;

    public ExternalPlayer(@NonNull Context context, @NonNull Player internalPlayer,
                          @NonNull SurfaceView surformView, @Nullable DownloadOptions dOptions) {
        super(context, internalPlayer, surformView, dOptions);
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

    @Override
    public void stop() {
        super.stop();
    }

    // read the media and license urls from the media spec and prepare the playback data
    @Override
    protected void startPlaybackWith(@NonNull PlaybackListener.MediaSpec mediaSpec) {
        try {
            this.sourceUri = Uri.parse(mediaSpec.mediaSource.url);
            final String licenseServerUrl = mediaSpec.mediaSource.licenseUrl;
            // Reset before parsing so that a previous item's license does not carry over to media
            // that has none.
            this.licenseUri = null;
            if (licenseServerUrl != null) {
                this.licenseUri = Uri.parse(licenseServerUrl);
            }
        } catch (Exception e) {
            DiagUtils.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            // A parse failure reports error 4101 with the exception's class name and message, and
            // playback data is not built.
            final String errMessage = ErrorMessages.messageFor(4101);
            ErrorDetail errDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            this.mainHandler.obtainMessage(1, new PlayerError(4101, errMessage, errDetail)).sendToTarget();
            return;
        }
        // Installed before any request is made, so that HttpURLConnection requests made later in
        // this process keep their cookies.
        installCookieHandler();

        try {
            MediaMetadataParser mediaMetadataParser = new MediaMetadataParser(mediaSpec.mediaId);
            final MediaSource mediaSource = mediaSpec.mediaSource;
            this.playbackData = mediaMetadataParser.getPlaybackData(mediaSource.otp, mediaSource.playbackInfo);
        } catch (Exception e) {
            DiagUtils.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            // A metadata failure is not fatal: an empty PlaybackData is used and message 2 is
            // still sent.
            this.playbackData = new PlaybackData();
        }
        this.mainHandler.obtainMessage(2).sendToTarget();
    }

    @NonNull
    @Override
    protected MediaItem buildMediaItem(@NonNull Handler listenerHandler, @NonNull String drmAegisUrl, @Nullable PlayerUtils.SecurityLevel securityLevel) {
        final MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(this.sourceUri);

        MediaItem.DrmConfiguration drmConfiguration = null;
        // Without a license URI no DRM configuration is attached, so the item is built as clear
        // content.
        if (this.licenseUri != null) {
            final MediaItem.DrmConfiguration.Builder drmBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
            drmBuilder.setLicenseUri(this.licenseUri);
            drmConfiguration = drmBuilder.build();
        }
        builder.setDrmConfiguration(drmConfiguration);

        return builder.build();
    }

    @NonNull
    @Override
    protected PlayerError createPlayerError(@NonNull PlaybackException error) {
        // Assumes the error is an ExoPlaybackException; its type selects both the label and the
        // accessor used for the cause.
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

            // DRM session errors are tested first, so any DrmSessionException gets 5155, whatever
            // its own cause.
            if (cause instanceof DrmSession.DrmSessionException) {
                code = 5155;
            } else if (cause instanceof HttpDataSourceException) {
                // an error occurred while reading some bytes
                try {
                    // The data spec or its uri may be null; the catch then leaves url null, which
                    // routes the error to the non-playlist codes below.
                    url = ((HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException ignored) {
                }
                // Only status errors carry a response code; other read failures keep -1 and fall
                // to the last branch of each group.
                if (cause instanceof InvalidResponseCodeException) {
                    InvalidResponseCodeException exception = (InvalidResponseCodeException) cause;
                    responseCode = exception.responseCode;
                }
                // Example: a 404 on a URL containing m3u8 gives 5132, a 503 on the same URL gives
                // 5133, and a failure with no status gives 5162; a 404 on any other URL gives
                // 5112.
                if (url != null && url.contains("m3u8")) {
                    if (responseCode >= 400 && responseCode < 500) {
                        code = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        code = 5133;
                    } else {
                        // possibly this is an invalid m3u8 play list file
                        code = 5162;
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
            } else if (cause instanceof HlsPlaylistTracker.PlaylistStuckException) {
                // A playlist that stops updating shares code 5162 with unreadable playlists.
                code = 5162;
            } else {
                code = 5110;
            }
        } else if (errorType == ExoPlaybackException.TYPE_RENDERER) {
            cause = epError.getRendererException();
            if (cause instanceof MediaCodec.CryptoException) {
                MediaCodec.CryptoException ce = (MediaCodec.CryptoException) cause;
                // Crypto errors get a more specific code, taken from the MediaCodec error code.
                code = mapCryptoErrorCode(ce);
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                code = 6122;
            } else {
                code = 6120;
            }
        } else {
            cause = epError.getUnexpectedException();
            // isSurfaceError decides whether an unexpected failure concerns the output surface.
            if (isSurfaceError(cause)) {
                // invalid surface
                code = 6121;
            } else {
                code = 6101;
            }
        }

        // The cause's stack trace becomes the detail text, and the full error is logged before the
        // message for the code is looked up.
        final ErrorDetail epErr = new ErrorDetail(type, responseCode, url, Log.getStackTraceString(cause));
        StringBuilder sb = new StringBuilder();
        sb.append("epError: ").append(epErr.toString()).append("--").append(Log.getStackTraceString(epError));
        DiagUtils.logError("VdoExternalPlayer", sb.toString());
        final String errMsg = ErrorMessages.messageFor(code);
        return new PlayerError(code, errMsg, epErr);
    }

    private static int mapCryptoErrorCode(MediaCodec.CryptoException ce) {
        // Any crypto error code not listed below maps to 6196.
        switch (ce.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    /**
     * Leaves an existing default handler in place, so another component's cookie policy is not
     * replaced.
     */
    private void installCookieHandler() {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }
}
