/*
 * Plays Widevine-protected DASH video, both streamed and downloaded, on top of a shared player
 * base class. startPlaybackWith parses the metadata JSON and fills the manifest location, license
 * URL, media key and, for downloads, the stored key set id. It then posts message 2 to the main
 * handler, or message 1 with a PlayerError if a step fails. The buildMediaItem override depends on
 * those fields: it picks an offline or streaming DRM configuration and attaches caption tracks.
 * createPlayerError turns a playback failure into a numeric code and message by walking the
 * exception's type and cause chain, and stop clears the per-playback fields.
 */
package app.drm;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.DownloadRequest;

import d6.ErrorMessages;
import d6.MediaMetadataParser;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import media.MediaUriResolver;

import v6.OfflineSource;
import v6.PlaybackData;
import v6.PlaybackInfo;

import offline.SubtitleStore;

import b6.DownloadOptions;

import org.json.JSONException;
import org.json.JSONObject;

import offline.download2.VdoReporter;

import app.vdo.util.PlayerUtils;

import session.VdoSessionFactory;

import serial.DataSourceSerializer;

import n6.DiagUtils;

public final class VdoDashPlayer extends VdoExoPlayerBase {

    /**
     * Shared by every instance of the class; installCookieHandler makes it the process-wide
     * default only when no handler exists yet, so HttpURLConnection-based requests such as those
     * of DefaultHttpDataSource keep cookies between calls.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps a cookie only when its domain matches the server that sent
        // it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Manifest location: a remote URL when streaming, a file path when offline (buildMediaItem
     * wraps it with Uri.fromFile), and an empty string for offline content whose license is
     * fetched online.
     */
    private String dashUrl;
    /**
     * Manifest URL cut at "/wv" by stripWvSuffix, or the manifest URL unchanged for offline
     * content with a stored license.
     */
    private String licenseUrl;
    /**
     * Decoded from the base64 "ext_k" field; set only for offline content without an online
     * license, and used both for the DRM configuration and the remaining-time query in
     * onPrepareRequested.
     */
    private byte[] offlineKeySetId;
    /**
     * Download request of the offline data source; buildMediaItem rebuilds the media item from it
     * and loads subtitle files listed in it.
     */
    private DownloadRequest drmConfig;

    public VdoDashPlayer(Context context, Player player, SurfaceView surfaceView, DownloadOptions downloadOptions) {
        super(context, player, surfaceView, downloadOptions);
    }

    /**
     * Returns a raw Pair, so callers must cast first to Integer and second to String.
     */
    private static Pair errorPair(int code) {
        return Pair.create(code, ErrorMessages.messageFor(code));
    }

    /**
     * Classifies a DRM session failure by its cause and, for license callback failures, by two
     * further levels of cause; the first matching branch wins, so more specific types must stay
     * ahead of general ones.
     */
    private static Pair mapDrmException(DrmSession.DrmSessionException e) {
        String exceptionMessage;
        Throwable cause = e.getCause();
        // With no cause there is nothing to inspect, so the generic code 1250 is used, the same as
        // for any unmatched cause at the end.
        if (cause == null) return errorPair(1250);

        if (cause instanceof NotProvisionedException) {
            return errorPair(1253);
        }
        if (cause instanceof ResourceBusyException) {
            return errorPair(6161);
        }
        final Throwable subCause;
        final LicenseRequestClient.LicenseException licenseException;
        // License callback failures wrap the exception thrown by the license client, so the real
        // reason sits one level down.
        if (cause instanceof MediaDrmCallbackException) {
            subCause = cause.getCause();
            if (subCause instanceof KeysExpiredException) {
                return errorPair(6187);
            }

            // Only LicenseException carries the request type and server details used below; any
            // other wrapped cause falls back to 1250.
            if (!(subCause instanceof LicenseRequestClient.LicenseException)) return errorPair(1250);
            licenseException = (LicenseRequestClient.LicenseException) subCause;

            // Every branch below returns one code for KEY-type license failures and a different
            // code for all other types.
            final boolean isKeyRequest = licenseException.type == LicenseRequestClient.ErrorType.KEY;
            final Throwable httpOrIOCause = subCause.getCause();
            // Example: a 404 lands in the 4xx bucket and gives 2005 for a key request or 6178
            // otherwise; a 503 gives 5152 or 6179; any other status, such as 302, gives 5153 or
            // 6197.
            if (httpOrIOCause instanceof HttpDataSource.InvalidResponseCodeException) {
                final int httpErrorCode = ((HttpDataSource.InvalidResponseCodeException) httpOrIOCause).responseCode;
                if (httpErrorCode >= 400 && httpErrorCode < 500) {
                    return isKeyRequest ? errorPair(2005) : errorPair(6178);
                } else if (httpErrorCode >= 500 && httpErrorCode < 600) {
                    return isKeyRequest ? errorPair(5152) : errorPair(6179);
                } else {
                    return isKeyRequest ? errorPair(5153) : errorPair(6197);
                }
            } else if (httpOrIOCause instanceof SSLHandshakeException) {
                return errorPair(5154);
            } else if (httpOrIOCause instanceof IOException) {
                return isKeyRequest ? errorPair(5151) : errorPair(6198);
            } else if (licenseException.errorCode > 0) {
                return Pair.create(licenseException.errorCode, licenseException.errorMessage);
            } else {
                // With no underlying HTTP exception the status recorded in the LicenseException is
                // bucketed the same way, except that a status outside 400–599, including 0 or
                // negative, gives 5150 or 6177.
                int httpErrorCode = licenseException.httpStatus;
                if (httpErrorCode >= 400 && httpErrorCode < 500) {
                    return isKeyRequest ? errorPair(2005) : errorPair(6178);
                } else if (httpErrorCode >= 500 && httpErrorCode < 600) {
                    return isKeyRequest ? errorPair(5152) : errorPair(6179);
                } else {
                    return isKeyRequest ? errorPair(5150) : errorPair(6177);
                }
            }
        } else if (cause instanceof MediaCryptoException) {
            return errorPair(6163);
        } else if (cause instanceof DeniedByServerException) {
            return errorPair(6164);
        } else if (cause instanceof MediaDrm.MediaDrmStateException) {
            // Platform state exceptions are told apart only by substrings of their message; the
            // assignment inside this condition also sets exceptionMessage for the later tests, and
            // a null message falls through to 6156.
            if ((exceptionMessage = cause.getMessage()) != null && exceptionMessage.contains("Failed to get provision request")) {
                return errorPair(6176);
            } else if (exceptionMessage != null && exceptionMessage.contains("Failed to handle provision response")) {
                return errorPair(6181);
            } else if (exceptionMessage != null && exceptionMessage.contains("Failed to get key request")) {
                return errorPair(6166);
            } else if (exceptionMessage != null && exceptionMessage.contains("Failed to handle key response")) {
                return errorPair(6172);
            } else if (exceptionMessage != null && exceptionMessage.contains("Failed to restore keys")) {
                return errorPair(6186);
            }
            return errorPair(6156);
        } else if (cause instanceof MediaDrmResetException) {
            return errorPair(6157);
        } else if (cause instanceof IllegalStateException) {
            exceptionMessage = cause.getMessage();
            // This one message maps to the generic 1250, while any other IllegalStateException
            // gets 6155.
            if (exceptionMessage != null && exceptionMessage.contains("Media does not support uuid")) {
                return errorPair(1250);
            } else {
                return errorPair(6155);
            }
        }
        return errorPair(1250);
    }

    /**
     * Error codes 1 to 5 of the platform exception each get their own code; any other value maps
     * to 6196.
     */
    private static int mapCryptoErrorCode(MediaCodec.CryptoException cryptoException) {
        switch (cryptoException.getErrorCode()) {
            case 1:
                return 6190; // CRYPTO_ERROR_NO_KEY
            case 2:
                return 6191; // CRYPTO_ERROR_KEY_EXPIRED
            case 3:
                return 6192; // CRYPTO_ERROR_RESOURCE_BUSY
            case 4:
                return 6193; // CRYPTO_ERROR_INSUFFICIENT_OUTPUT_PROTECTION
            case 5:
                return 6194; // CRYPTO_ERROR_SESSION_NOT_OPENED
            default:
                return 6196; // CRYPTO_ERROR_UNKNOWN
        }
    }

    /**
     * Used only for offline source failures that no earlier branch classified. The whole cause
     * chain is walked, so a FileNotFoundException nested at any depth gives 5161, as does the
     * placeholder source identified by its exact message; everything else, including a
     * FileDataSourceException with no such cause, gives 5160.
     */
    private int mapDataSourceErrorCode(Exception exception) {
        if (exception instanceof FileDataSource.FileDataSourceException) {
            for (Throwable ex = exception; ex != null; ex = ex.getCause()) {
                if (ex instanceof FileNotFoundException) {
                    return 5161;
                }
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(exception.getMessage())) {
            return 5161;
        }
        return 5160;
    }

    /**
     * Builds the streaming Widevine configuration and sends the playback context to the license
     * server as request headers. Most headers are added only when their value is non-null;
     * "wrapped" and "l3EnforcementValue" are always sent.
     */
    private MediaItem.DrmConfiguration buildLicenseRequest(String userAgent, String licenseServerUrl, PlaybackListener.MediaSpec mediaSpec, PlayerUtils.SecurityLevel securityLevel) {
        String applicationId = DiagUtils.getPackageName(context);
        String href = getSavedHref();
        // True when the device reports security level L3, or otherwise when mediaSpec.mediaId
        // passes DiagUtils.isValid.
        boolean l3EnforcementValue = false;
        if (securityLevel == PlayerUtils.SecurityLevel.L3) {
            l3EnforcementValue = true;
        } else {
            if (mediaSpec.mediaId != null && DiagUtils.isValid(mediaSpec.mediaId)) {
                l3EnforcementValue = true;
            }
        }
        String token = null;
        if (mediaSpec != null) {
            try {
                // A JSON failure while reading the fallback servers is logged and only omits the
                // "fallbackLicenseServerArray" header; the configuration is still built.
                token = new MediaMetadataParser(mediaSpec.mediaId).getFallbackServers();
            } catch (JSONException je) {
                DiagUtils.logError("VdoDash", Log.getStackTraceString(je));
            }
        }
        Map<String, String> customDrmRequestHeaders = new HashMap<>();
        if (applicationId != null) {
            customDrmRequestHeaders.put("packageName", applicationId);
        }
        customDrmRequestHeaders.put("wrapped", "wrapped");
        if (mediaSpec.mediaSource.otp != null) {
            customDrmRequestHeaders.put("otp", mediaSpec.mediaSource.otp);
        }
        if (mediaSpec.mediaSource.playbackInfo != null) {
            customDrmRequestHeaders.put("playbackInfo", mediaSpec.mediaSource.playbackInfo);
        }
        if (mediaSpec.token != null) {
            customDrmRequestHeaders.put("playerViewId", mediaSpec.token);
        }

        if (mediaSpec.mediaSource.mediaId != null){
            customDrmRequestHeaders.put("videoId", mediaSpec.mediaSource.mediaId);
        }
        // Sent as the literal string "true" or "false".
        customDrmRequestHeaders.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");
        if (mediaSpec.licenseUrl != null) {
            customDrmRequestHeaders.put("integrityCloudId", mediaSpec.licenseUrl);
        }
        if (href != null) {
            customDrmRequestHeaders.put("href", href);
        }
        if (userAgent != null) {
            customDrmRequestHeaders.put("userAgent", userAgent);
        }
        if (token != null) {
            customDrmRequestHeaders.put("fallbackLicenseServerArray", token);
        }
        // The license URI and all headers travel with the MediaItem, so every license request of
        // this item uses them.
        return new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(licenseServerUrl)
                .setLicenseRequestHeaders(customDrmRequestHeaders)
                .build();
    }

    /**
     * Offline counterpart of buildLicenseRequest: it reads the base-class playbackRequest instead
     * of a parameter, sends fixed user-agent and offline marker headers, omits href and the
     * fallback server list, and attaches the stored key set id so the session can use the
     * downloaded license.
     */
    private MediaItem.DrmConfiguration buildOfflineLicenseRequest(byte[] offlineKeySetId, String licenseServerUrl, PlayerUtils.SecurityLevel securityLevel) {
        UUID drmSchemeUuid = C.WIDEVINE_UUID;
        String applicationId = DiagUtils.getPackageName(context);
        boolean l3EnforcementValue = false;
        if (securityLevel == PlayerUtils.SecurityLevel.L3) {
            l3EnforcementValue = true;
        } else {
            if (playbackRequest.mediaId != null && DiagUtils.isValid(playbackRequest.mediaId)) {
                l3EnforcementValue = true;
            }
        }
        Map<String, String> customDrmRequestHeaders = new HashMap<>();
        if (applicationId != null) {
            customDrmRequestHeaders.put("packageName", applicationId);
        }
        customDrmRequestHeaders.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        customDrmRequestHeaders.put("wrapped", "wrapped");
        if (playbackRequest.mediaSource.otp != null) {
            customDrmRequestHeaders.put("otp", playbackRequest.mediaSource.otp);
        }
        if (playbackRequest.mediaSource.playbackInfo != null) {
            customDrmRequestHeaders.put("playbackInfo", playbackRequest.mediaSource.playbackInfo);
        }
        if (playbackRequest.token != null) {
            customDrmRequestHeaders.put("playerViewId", playbackRequest.token);
        }

        if (playbackRequest.mediaSource.mediaId != null){
            customDrmRequestHeaders.put("videoId", playbackRequest.mediaSource.mediaId);
        }
        customDrmRequestHeaders.put("l3EnforcementValue", l3EnforcementValue ? "true" : "false");
        customDrmRequestHeaders.put("userAgent", "VdoDash");
        customDrmRequestHeaders.put("offlinePlayback", "offlinePlayback");
        return new MediaItem.DrmConfiguration.Builder(drmSchemeUuid)
                .setLicenseUri(licenseServerUrl)
                .setLicenseRequestHeaders(customDrmRequestHeaders)
                .setKeySetId(offlineKeySetId)
                .build();
    }

    private MediaItem.DrmConfiguration buildDrmSessionRequest(String userAgent, PlayerUtils.SecurityLevel securityLevel) {
        // Only downloads with a stored license use the key set id; offline content with an online
        // license goes through the streaming builder like ordinary streams, with playbackRequest
        // as its MediaSpec.
        if (playbackRequest.renderer.isOffline() && !playbackRequest.renderer.isOnlineLicense()) {
            // Offline Playback
            return buildOfflineLicenseRequest(offlineKeySetId, licenseUrl, securityLevel);
        }
        // Streaming
        return buildLicenseRequest(userAgent, licenseUrl, playbackRequest, securityLevel);
    }

    @Override
    protected MediaItem buildMediaItem(Handler unused, String userAgent, PlayerUtils.SecurityLevel securityLevel) {
        // Depends on startPlaybackWith having set dashUrl; for offline content the value is
        // treated as a local file path.
        Uri manifestUri = playbackRequest.renderer.isOffline() ? Uri.fromFile(new File(dashUrl)) : Uri.parse(dashUrl);
        MediaItem.DrmConfiguration drmSessionRequest = buildDrmSessionRequest(userAgent, securityLevel);
        MediaItem mediaItem;
        // Offline content without a data source skips this branch and plays the file URI built
        // above.
        boolean offlineMediaSet = playbackRequest.renderer.isOffline() && playbackRequest.dataSource != null;
        if (offlineMediaSet) {
            // Starts from the media item stored in the download request and replaces only its id
            // and DRM configuration.
            mediaItem = drmConfig.toMediaItem().buildUpon().setMediaId(playbackRequest.mediaSource.mediaId).setDrmConfiguration(drmSessionRequest).build();
            List<Pair<String, OfflineSource>> subTracks = SubtitleStore.loadSubtitleTracks(drmConfig);
            for (Pair<String, OfflineSource> trackPair : subTracks) {
                OfflineSource original = trackPair.second;
                // Each subtitle is rebuilt with the pair's first element, a local path, as its URL
                // while keeping the stored language, label, kind and position; tracks whose file
                // no longer exists are skipped.
                OfflineSource track = new OfflineSource(trackPair.first, original.getLanguage(), original.getLabel(), original.getKind(), original.getPosition());
                if (new File(trackPair.first).exists()) captionTracks.add(track);
            }
        } else {
            try {
                // A non-null local URI from the resolver replaces the manifest URI; a null result
                // or any exception keeps the computed one, and the exception is only reported.
                Uri localUri = MediaUriResolver.resolve(context, mediaKey, playbackRequest.mediaId, playbackRequest.mediaSource.mediaId);
                if (localUri != null) {
                    manifestUri = localUri;
                }
            } catch (Exception e) {
                VdoReporter.getInstance(context).reportException(e, null, true);
            }
            // Setting the DASH MIME type explicitly makes the player build a DASH source whatever
            // the URI's extension.
            mediaItem = new MediaItem.Builder().setMediaId(playbackRequest.renderer.getMediaId()).setUri(manifestUri).setMimeType("application/dash+xml").setDrmConfiguration(drmSessionRequest).build();
        }
        // Without captions the item is returned as built.
        if (captionTracks.isEmpty()) {
            return mediaItem;
        }
        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfiguration = new ArrayList<>();
            for (OfflineSource captionTrack : captionTracks) {
                Uri subtitleUri = Uri.parse(captionTrack.getUrl());
                // Every caption is declared as WebVTT; streamed tracks come from the metadata,
                // offline ones from the files checked above.
                MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(subtitleUri).setMimeType("text/vtt").setLanguage(captionTrack.getLanguage()).setLabel(captionTrack.getLabel()).build();
                subtitleConfiguration.add(subtitle);
            }
            return mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfiguration).build();
        } catch (Exception e) {
            DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    @Override
    protected PlayerError createPlayerError(PlaybackException playbackException) {
        ExoPlaybackException exoPlaybackException = (ExoPlaybackException) playbackException;
        int errorCode;
        int responseCode = -1;
        String errorType;
        String host = null;
        String drmErrorMessage = null;
        Exception exception;
        if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
            errorType = "source";
            exception = exoPlaybackException.getSourceException();
            if (exception instanceof DrmSession.DrmSessionException) {
                final Pair drmException = mapDrmException((DrmSession.DrmSessionException) exception);
                errorCode = (Integer) drmException.first;
                drmErrorMessage = (String) drmException.second;
            } else if (exception instanceof HttpDataSource.HttpDataSourceException) {
                String dataSpecUrl = null;
                // The NullPointerException catch covers a missing dataSpec or URI; host then stays
                // null and the segment codes below are used.
                try {
                    dataSpecUrl = ((HttpDataSource.HttpDataSourceException) exception).dataSpec.uri.toString();
                } catch (NullPointerException ignored) {
                }
                host = dataSpecUrl;
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
                }
                // URLs containing "mpd" count as manifest requests. Example: a 403 on a manifest
                // gives 5132 while a 403 on a segment gives 5112; with no status (-1) the results
                // are 5130 and 5114.
                if (dataSpecUrl != null &&
                        dataSpecUrl.contains("mpd")) {
                    if (responseCode >= 400 && responseCode < 500) {
                        errorCode = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        errorCode = 5133;
                    } else {
                        errorCode = 5130;
                    }
                } else {
                    if (responseCode >= 400 && responseCode < 500) {
                        errorCode = 5112;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        errorCode = 5113;
                    } else {
                        errorCode = 5114;
                    }
                }
            } else if (exception instanceof ParserException) {
                errorCode = 6130;
            } else if (playbackRequest.renderer.isOffline()) {
                errorCode = mapDataSourceErrorCode(exception);
            } else {
                errorCode = 5110;
            }
        } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            errorType = "renderer";
            exception = exoPlaybackException.getRendererException();
            // DRM session failures can surface from either the source or the renderer, and both
            // use the same mapping.
            if (exception instanceof DrmSession.DrmSessionException) {
                final Pair drmException = mapDrmException((DrmSession.DrmSessionException) exception);
                errorCode = (Integer) drmException.first;
                drmErrorMessage = (String) drmException.second;
            } else if (exception instanceof MediaCodec.CryptoException) {
                errorCode = mapCryptoErrorCode((MediaCodec.CryptoException) exception);
            } else if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }
        } else {
            errorType = "unexpected";
            exception = exoPlaybackException.getUnexpectedException();
            // Failures recognised by the base-class isSurfaceError get their own code, 6121.
            if (isSurfaceError(exception)) {
                errorCode = 6121;
            } else {
                errorCode = 6101;
            }
        }
        // The detail carries the inner exception's stack trace, or no trace when the getter
        // returned null.
        ErrorDetail errorDetail = new ErrorDetail(errorType, responseCode, host, exception != null ? Log.getStackTraceString(exception) : null);
        DiagUtils.logError("VdoDash", "epError: " + errorDetail.toString() + "--" + Log.getStackTraceString(exoPlaybackException));
        // No fixed code in this class equals 2036 or 2039, so these are reached only through a
        // server code passed through by mapDrmException; they clear the cached sessions in
        // VdoSessionFactory.
        if (errorCode == 2036 || errorCode == 2039) {
            VdoSessionFactory.getInstance().clearSessions();
        }
        String errorMessage = drmErrorMessage == null ? ErrorMessages.messageFor(errorCode) : drmErrorMessage;
        return new PlayerError(errorCode, errorMessage, errorDetail);
    }

    @Override
    protected void onPrepareRequested() {
        try {
            // Both values stay -1 when the query fails, and -1 is still saved.
            long licenseRemaining = -1;
            long playbackRemaining = -1;
            try {
                final DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
                final String userAgent = "VdoDash";
                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
                OfflineLicenseHelper licenseSession = OfflineLicenseHelper.newWidevineInstance(licenseUrl, dataSourceFactory, eventDispatcher);
                // The first element is the license's remaining duration and the second the
                // playback's remaining duration, both in seconds.
                Pair<Long, Long> licenseTimes = licenseSession.getLicenseDurationRemainingSec(offlineKeySetId);
                licenseRemaining = (Long) licenseTimes.first;
                playbackRemaining = (Long) licenseTimes.second;
                DiagUtils.logDebug("VdoDash", "lic rem " + licenseRemaining + ", playback " + playbackRemaining);
                licenseSession.release();
            } catch (Exception e) {
                DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
            }
            EventSender.saveLicenseTimes(eventLogger, licenseRemaining, playbackRemaining);
        } catch (Exception e) {
            DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onReady() {
        super.onReady();
    }

    @Override
    public PlaybackData getPlaybackData() {
        // Returns the object built in startPlaybackWith, which is an empty PlaybackData when
        // building it failed.
        return playbackData;
    }

    @Override
    public void stop() {
        // The per-playback fields are cleared after the base stop so a later start cannot pick up
        // an old manifest, license URL or key; captionTracks is cleared by startPlaybackWith
        // itself.
        super.stop();
        dashUrl = null;
        licenseUrl = null;
        offlineKeySetId = null;
        drmConfig = null;
    }

    /**
     * Cuts the string at the first "/wv", dropping it and everything after: "abc/wv/xyz" gives
     * "abc". Without "/wv" it throws IllegalArgumentException, which startPlaybackWith reports as
     * error 4101.
     */
    private static String stripWvSuffix(String url) {
        int index = url.indexOf("/wv");
        if (index >= 0) {
            return url.substring(0, index);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Reads "title" and "duration", which are required, and "description", which defaults to "NA";
     * the duration string is seconds, so "90" gives 90000 ms. A non-numeric duration throws
     * NumberFormatException, which the caller reports as error 3100.
     */
    private void parseMetadata(String metaData) throws JSONException {
        JSONObject manifestMetadata = new JSONObject(metaData);
        sessionToken = manifestMetadata.getString("title");
        sessionId = manifestMetadata.has("description") ? manifestMetadata.getString("description") : "NA";
        durationMs = Integer.parseInt(manifestMetadata.getString("duration")) * 1000;
    }

    private String getSavedHref() {
        // Returns null when no href was stored, and buildLicenseRequest then omits the header.
        return context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE).getString("href", null);
    }

    private void installCookieHandler() {
        // An existing default handler is left in place.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    protected void startPlaybackWith(PlaybackListener.MediaSpec mediaSpec) {
        String manifestUrl;
        String accessToken = "";
        try {
            parseMetadata(mediaSpec.mediaId);
            MediaMetadataParser metadataParser = new MediaMetadataParser(mediaSpec.mediaId);
            try {
                // Cleared first so tracks of a previous item do not carry over; only streams read
                // captions from the metadata, because offline tracks are loaded from disk in
                // buildMediaItem, and a caption parse failure is logged without stopping playback.
                captionTracks.clear();
                if (mediaSpec.renderer.isStreaming()) {
                    metadataParser.loadCaptionTracks(captionTracks);
                }
            } catch (JSONException je) {
                DiagUtils.logError("VdoDash", Log.getStackTraceString(je));
            }
            // Streams take their manifest from the metadata's "dash" entry; offline content sets
            // dashUrl in the branch below.
            if (mediaSpec.renderer.isStreaming()) {
                dashUrl = metadataParser.getUrl("dash");
            }
            manifestUrl = metadataParser.getUrlFromMetadata();
        } catch (JSONException | NumberFormatException e) {
            DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
            String errorMessage = ErrorMessages.messageFor(3100);
            ErrorDetail errorDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
            mainHandler.obtainMessage(1, new PlayerError(3100, errorMessage, errorDetail)).sendToTarget();
            return;
        }

        if (mediaSpec.renderer.isOffline()) {
            try {
                mediaKey = mediaSpec.mediaSource.mediaId;
                // With an online license the license URL is the manifest URL cut at "/wv" and
                // dashUrl is left empty; with a stored license the manifest URL is used as is, and
                // the local manifest path and base64 key set id come from the "ext_manf" and
                // "ext_k" fields of the mediaSpec.url JSON.
                licenseUrl = mediaSpec.renderer.isOnlineLicense() ? stripWvSuffix(manifestUrl) : manifestUrl;
                dashUrl = mediaSpec.renderer.isOnlineLicense() ? "" : new JSONObject(mediaSpec.url).getString("ext_manf");
                if (mediaSpec.dataSource != null){
                    drmConfig = mediaSpec.dataSource.request;
                }
                if (!mediaSpec.renderer.isOnlineLicense()) {
                    offlineKeySetId = Base64.decode(new JSONObject(mediaSpec.url).getString("ext_k"), Base64.DEFAULT);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
                String errorMessage = ErrorMessages.messageFor(4101);
                ErrorDetail errorDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
                mainHandler.obtainMessage(1, new PlayerError(4101, errorMessage, errorDetail)).sendToTarget();
                return;
            }
        } else {
            try {
                // For streams the media key is decoded from playbackInfo, and a decoding failure
                // also ends as error 4101.
                mediaKey = DiagUtils.decodeKey(mediaSpec.mediaSource.playbackInfo);
                licenseUrl = stripWvSuffix(manifestUrl);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
                String errorMessage = ErrorMessages.messageFor(4101);
                ErrorDetail errorDetail = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
                mainHandler.obtainMessage(1, new PlayerError(4101, errorMessage, errorDetail)).sendToTarget();
                return;
            }
        }
        DiagUtils.logDebug("VdoDash", "[" + dashUrl + ", " + licenseUrl + "]");
        // Offline playback records session type 2 and streaming records type 1.
        final int sessionType = mediaSpec.renderer.isOffline() ? 2 : 1;
        trackInfo = new PlaybackInfo(sessionType, mediaKey, sessionToken, sessionId, durationMs);
        installCookieHandler();
        try {
            MediaMetadataParser metadataParser = new MediaMetadataParser(mediaSpec.mediaId);
            // The access token stays an empty string when there is no data source.
            if (mediaSpec.dataSource != null) {
                accessToken = DataSourceSerializer.serialize(mediaSpec.dataSource);
            }
            playbackData = metadataParser.getPlaybackData(mediaSpec.mediaSource.mediaId, mediaSpec.mediaSource.playbackInfo, accessToken);
        } catch (Exception e) {
            DiagUtils.logError("VdoDash", Log.getStackTraceString(e));
            playbackData = new PlaybackData();
        }
        // Posted only after every step above succeeded; each failure path returned after posting
        // message 1 instead.
        mainHandler.obtainMessage(2).sendToTarget();
    }
}
