/*
 * Plays an HLS stream with optional WebVTT captions through the shared player base.
 * startPlaybackWith parses the spec's metadata JSON into title, description and duration fields,
 * loads caption tracks and stores the manifest URL. It then decodes the media key, builds track
 * info and playback data, and posts message 2 to the main handler. A metadata or key failure
 * instead posts message 1 with a PlayerError and stops. buildMediaItem later turns the stored URL
 * and captions into a MediaItem, and createPlayerError maps player exceptions to numeric codes
 * whose text comes from ErrorMessages.
 */
package app.drm;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import serial.DataSourceSerializer;
import b6.DownloadOptions;
import d6.ErrorMessages;
import d6.MediaMetadataParser;
import v6.OfflineSource;
import v6.PlaybackData;
import v6.PlaybackInfo;
import n6.DiagUtils;
import app.vdo.util.PlayerUtils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonSecurePlayer extends VdoExoPlayerBase {
  /**
   * Shared by all instances; it keeps cookies only for the server that set them and becomes the
   * process-wide handler only if none is set.
   */
  private static final CookieManager cookieManager = new CookieManager();

  static {
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * Set by startPlaybackWith and cleared by stop; buildMediaItem parses it, so it must be set
   * before a media item is built.
   */
  private String contentUrl;

  public NonSecurePlayer(Context context, Player player, SurfaceView surfaceView, DownloadOptions eventLogger) {
    super(context, player, surfaceView, eventLogger);
  }

  /**
   * Maps CryptoException codes 1 to 5 onto 6190 to 6194 in order; any other code, 0 included,
   * gives 6196. Example: code 3 gives 6192.
   */
  private static int mapCryptoError(MediaCodec.CryptoException exception) {
    switch (exception.getErrorCode()) {
      case 1:
        return 6190;
      case 2:
        return 6191;
      case 3:
        return 6192;
      case 4:
        return 6193;
      case 5:
        return 6194;
      default:
        return 6196;
    }
  }

  /**
   * Requires title and a string duration in seconds, while description falls back to "NA"; title
   * goes to sessionToken and description to sessionId. Example: duration "90" gives 90000 ms. A
   * non-numeric duration throws NumberFormatException, which startPlaybackWith reports as error
   * 3100.
   */
  private void parseMetadata(String rawJson) throws JSONException {
    JSONObject metadata = new JSONObject(rawJson);
    sessionToken = metadata.getString("title");
    sessionId = metadata.has("description") ? metadata.getString("description") : "NA";
    durationMs = Integer.parseInt(metadata.getString("duration")) * 1000;
  }

  private void installCookieHandler() {
    // Once any default handler is set, repeated calls change nothing.
    if (CookieHandler.getDefault() == null) CookieHandler.setDefault(cookieManager);
  }

  @Override
  protected MediaItem buildMediaItem(Handler eventHandler, String userAgent, PlayerUtils.SecurityLevel securityLevel) {
    Uri uri = Uri.parse(contentUrl);
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
        .setUri(uri)
        .setMimeType("application/x-mpegURL");
    MediaItem base = mediaItemBuilder.build();
    if (captionTracks.isEmpty()) return base;
    try {
      List ccs = new ArrayList();
      for (OfflineSource caption : captionTracks) {
        Uri captionUri = Uri.parse(caption.getUrl());
        MediaItem.SubtitleConfiguration sc =
            new MediaItem.SubtitleConfiguration.Builder(captionUri)
                .setMimeType("text/vtt")
                .setLabel(caption.getLabel())
                .setLanguage(caption.getLanguage())
                .build();

        ccs.add(sc);
      }
      return base.buildUpon().setSubtitleConfigurations(ccs).build();
    } catch (Exception e) {
      DiagUtils.logError("NonSecurePlayer", Log.getStackTraceString(e));
      return base;
    }
  }

  @Override
  protected PlayerError createPlayerError(PlaybackException error) {
    // Expects an ExoPlaybackException; the cast throws for any other PlaybackException. Type 0 is
    // treated as source, 1 as renderer and anything else as unexpected, both for the label and for
    // the switch below.
    ExoPlaybackException exoPlaybackException = (ExoPlaybackException) error;
    int code;
    String type = exoPlaybackException.type == 0 ? "source" : exoPlaybackException.type == 1 ? "renderer" : "unexpected";
    int responseCode = -1;
    String url = null;
    Exception cause = null;

    switch (exoPlaybackException.type) {
      case 0:
        cause = exoPlaybackException.getSourceException();
        if (cause instanceof HttpDataSource.HttpDataSourceException) {
          try {
            // A missing data spec or URI leaves url null, which routes the error to the
            // non-playlist codes.
            url = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
          } catch (NullPointerException ignored) {
          }
          if (cause instanceof HttpDataSource.InvalidResponseCodeException) responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
          // URLs containing m3u8 get 5132 for 4xx, 5133 for 5xx and 5130 otherwise; other URLs get
          // 5112, 5113 or 5114. Example: a 404 on a segment gives 5112. responseCode stays -1
          // unless the cause carries a status, so HTTP errors with no status take the fallback
          // codes.
          if (url != null && url.contains("m3u8")) {
            if (responseCode >= 400 && responseCode < 500) {
              code = 5132;
            } else if (responseCode >= 500 && responseCode < 600) {
              code = 5133;
            } else {
              code = 5130;
            }
          } else if (responseCode >= 400 && responseCode < 500) {
            code = 5112;
          } else if (responseCode >= 500 && responseCode < 600) {
            code = 5113;
          } else {
            code = 5114;
          }
        } else if (cause instanceof ParserException) {
          code = 6130;
        } else if (cause instanceof FileNotFoundException) {
          code = 5162;
        } else {
          code = 5110;
        }
        break;

      case 1:
        cause = exoPlaybackException.getRendererException();
        if (cause instanceof MediaCodec.CryptoException) {
          code = mapCryptoError((MediaCodec.CryptoException) cause);
        } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
          code = 6122;
        } else {
          code = 6120;
        }
        break;

      default:
        cause = exoPlaybackException.getUnexpectedException();
        // 6121 when isSurfaceError accepts the cause, otherwise 6101.
        if (isSurfaceError(cause)) code = 6121;
        else code = 6101;
        break;
    }

    // The detail carries the type label, status, URL and cause stack trace, and goes both to the
    // log and into the returned error.
    ErrorDetail errorDetail = new ErrorDetail(
        type, responseCode, url, cause != null ? Log.getStackTraceString(cause) : null);
    DiagUtils.logError("NonSecurePlayer", "epError: " + errorDetail.toString() + "--" + Log.getStackTraceString(exoPlaybackException));

    String message = ErrorMessages.messageFor(code);
    return new PlayerError(code, message, errorDetail);
  }

  @Override
  protected void onPrepareRequested() {
  }

  @Override
  public void onReady() {
    super.onReady();
  }

  @Override
  public PlaybackData getPlaybackData() {
    return playbackData;
  }

  @Override
  public void stop() {
    super.stop();
    // Clearing the URL means startPlaybackWith must run again before another media item is built.
    contentUrl = null;
  }

  /**
   * Parses the stream metadata and reports the result to the main handler.
   */
  @Override
  protected void startPlaybackWith(final PlaybackListener.MediaSpec spec) {
    try {
      final String mediaId = spec.mediaId;
      // spec.mediaId is parsed as the metadata JSON itself, filling the title, description and
      // duration fields before anything else.
      parseMetadata(mediaId);
      MediaMetadataParser metadataParser = new MediaMetadataParser(mediaId);
      try {
        // Cleared first so captions from a previous item never carry over, even when loading
        // fails.
        captionTracks.clear();
        // Captions load unless the source is local while the renderer is not; the same condition
        // later sets track type 2.
        boolean captionCompatible = !spec.mediaSource.isLocal || spec.renderer.isLocal();
        if (captionCompatible) metadataParser.loadCaptionTracks(captionTracks);
      } catch (JSONException e) {
        DiagUtils.logError("NonSecurePlayer", Log.getStackTraceString(e));
      }
      String manifestUrl = metadataParser.getUrl("h6");
      contentUrl = manifestUrl;
    } catch (JSONException | NumberFormatException e) {
      // Metadata or duration errors post message 1 carrying PlayerError 3100 and return before the
      // key is decoded.
      DiagUtils.logError("NonSecurePlayer", Log.getStackTraceString(e));
      String message = ErrorMessages.messageFor(3100);
      ErrorDetail details = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
      PlayerError error = new PlayerError(3100, message, details);
      mainHandler.obtainMessage(1, error).sendToTarget();
      return;
    }

    try {
      // A key decode failure reports 4101 the same way; the metadata fields set above stay in
      // place.
      mediaKey = DiagUtils.decodeKey(spec.mediaSource.playbackInfo);
    } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
      DiagUtils.logError("NonSecurePlayer", Log.getStackTraceString(e));
      String message = ErrorMessages.messageFor(4101);
      ErrorDetail details = new ErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
      PlayerError error = new PlayerError(4101, message, details);
      mainHandler.obtainMessage(1, error).sendToTarget();
      return;
    }

    // Track type 1 by default, 2 when a local source plays on a non-local renderer.
    int type = 1;
    if (spec.mediaSource.isLocal && !spec.renderer.isLocal()) {
       type = 2;
    }
    trackInfo = new PlaybackInfo(type, mediaKey, sessionToken, sessionId, durationMs);
    installCookieHandler();
    try {
      MediaMetadataParser meta = new MediaMetadataParser(spec.mediaId);
      // A missing data source is passed on as an empty string.
      String sessionConfig = spec.dataSource != null ? DataSourceSerializer.serialize(spec.dataSource) : "";
      playbackData = meta.getPlaybackData(spec.mediaSource.url, spec.mediaSource.token, sessionConfig);
    } catch (Exception e) {
      DiagUtils.logError("NonSecurePlayer", Log.getStackTraceString(e));
      playbackData = new PlaybackData();
    }
    // Message 2 is sent only after contentUrl, mediaKey, trackInfo and playbackData are all set.
    mainHandler.obtainMessage(2).sendToTarget();
  }
}
