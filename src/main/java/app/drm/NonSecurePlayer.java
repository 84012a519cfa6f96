package app.drm;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.exoplayer.h_2;

import app.sdk.codec.CodecUtils;
import app.sdk.data.DataSourceHelper;
import app.sdk.download.DownloadOptions;
import app.sdk.errors.ErrorMessages;
import app.sdk.errors.MediaMetadataParser;
import app.sdk.http.HttpFailure;
import app.sdk.http.HttpStatusFailure;
import app.sdk.media.MediaItem;
import app.sdk.media.MediaParseException;
import app.sdk.media.PlaybackError;
import app.sdk.media.Player;
import app.sdk.model.CaptionTrack;
import app.sdk.model.PlaybackData;
import app.sdk.model.VideoInfo;
import app.sdk.net.NetUtils;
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

public final class NonSecurePlayer extends ExoPlayerBase {
  private static final CookieManager cookieManager = new CookieManager();

  static {
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  private String contentUrl;

  public NonSecurePlayer(Context c, Player config, SurfaceView sv, DownloadOptions cfg) {
    super(c, config, sv, cfg);
  }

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

  private void parseMetadata(String rawJson) throws JSONException {
    JSONObject metadata = new JSONObject(rawJson);
    sessionToken = metadata.getString("title");
    // A missing description falls back to "NA"; a missing title or duration throws.
    sessionId = metadata.has("description") ? metadata.getString("description") : "NA";
    // Duration arrives as whole seconds in a string; "12" becomes 12000 ms, and a non-numeric
    // value throws NumberFormatException.
    durationMs = Integer.parseInt(metadata.getString("duration")) * 1000;
  }

  private void installCookieHandler() {
    // A default cookie handler that is already set is kept; the shared manager accepts cookies
    // only from the original server.
    if (CookieHandler.getDefault() == null) CookieHandler.setDefault(cookieManager);
  }

  @Override
  protected MediaItem createMediaItem(Handler eventHandler, String mt, PlayerUtils.SecurityLevel secLevel) {
    Uri uri = Uri.parse(contentUrl);
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
        .setDrmConfiguration(playbackRequest.drmFactory.create())
        .setUri(uri)
        .setMimeType("application/x-mpegURL");
    MediaItem base = mediaItemBuilder.build();
    // With no captions the base item is returned; any failure while adding captions also falls
    // back to it, uncaptioned.
    if (captionTracks.isEmpty()) return base;
    try {
      List ccs = new ArrayList();
      for (CaptionTrack caption : (ArrayList<CaptionTrack>) captionTracks) {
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
      NetUtils.log("NonSecurePlayer", Log.getStackTraceString(e));
      return base;
    }
  }

  @Override
  protected PlayerError createPlayerError(PlaybackError error) {
    h_2 exoPlaybackException = (h_2) error;
    int code;
    String type = exoPlaybackException.j == 0 ? "source" : exoPlaybackException.j == 1 ? "renderer" : "unexpected";
    int responseCode = -1;
    String url = null;
    Exception cause = null;

    switch (exoPlaybackException.j) {
      case 0:
        cause = exoPlaybackException.n();
        if (cause instanceof HttpFailure) {
          try {
            // A missing data spec or URI leaves url null, so the error is classed as a segment
            // error.
            url = ((HttpFailure) cause).dataSpec.uri.toString();
          } catch (NullPointerException ignored) {
          }
          if (cause instanceof HttpStatusFailure) responseCode = ((HttpStatusFailure) cause).statusCode;
          // Errors on playlist URLs ("m3u8") get their own codes: 5132 for 4xx, 5133 for 5xx and
          // 5130 otherwise, separate from the 5112/5113/5114 used for segments.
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
        } else if (cause instanceof MediaParseException) {
          code = 6130;
        } else if (cause instanceof FileNotFoundException) {
          code = 5162;
        } else {
          code = 5110;
        }
        break;

      case 1:
        cause = exoPlaybackException.m();
        if (cause instanceof MediaCodec.CryptoException) {
          code = mapCryptoError((MediaCodec.CryptoException) cause);
        } else if (cause instanceof CodecUtils.UnsupportedCodecException) {
          code = 6122;
        } else {
          code = 6120;
        }
        break;

      default:
        cause = exoPlaybackException.o();
        if (isSurfaceError(cause)) code = 6121;
        else code = 6101;
        break;
    }

    PlayerErrorDetail errorDetail = new PlayerErrorDetail(
        type, responseCode, url, cause != null ? Log.getStackTraceString(cause) : null);
    NetUtils.log("NonSecurePlayer", "epError: " + errorDetail.toString() + "--" + Log.getStackTraceString(exoPlaybackException));

    String message = ErrorMessages.getMessage(code);
    return new PlayerError(code, message, errorDetail);
  }

  @Override
  protected void onPlaybackCleared() {
  }

  @Override
  public void onReady() {
    super.onReady();
  }

  @Override
  public PlaybackData getPlaybackData() {
    return eventSink;
  }

  @Override
  public void stop() {
    super.stop();
    contentUrl = null;
  }

  /**
   * Parses the stream metadata and reports the result to the main handler.
   */
  @Override
  protected void handleMetadata(final PlaybackListener.MediaSpec spec) {
    try {
      final String mediaId = spec.mediaId;
      parseMetadata(mediaId);
      MediaMetadataParser metadataParser = new MediaMetadataParser(mediaId);
      try {
        captionTracks.clear();
        // Captions are collected unless local media is played on a non-local renderer; a caption
        // parse error is logged and does not stop playback.
        boolean captionCompatible = !spec.mediaSource.isLocal || spec.renderer.isLocal();
        if (captionCompatible) metadataParser.collectCaptions(captionTracks);
      } catch (JSONException e) {
        NetUtils.log("NonSecurePlayer", Log.getStackTraceString(e));
      }
      String manifestUrl = metadataParser.extractField("h6");
      contentUrl = manifestUrl;
    } catch (JSONException | NumberFormatException e) {
      NetUtils.log("NonSecurePlayer", Log.getStackTraceString(e));
      String message = ErrorMessages.getMessage(3100);
      PlayerErrorDetail details = new PlayerErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
      PlayerError error = new PlayerError(3100, message, details);
      mainHandler.obtainMessage(1, error).sendToTarget();
      return;
    }

    try {
      mediaKey = NetUtils.extractHost(spec.mediaSource.keyUrl);
    } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
      NetUtils.log("NonSecurePlayer", Log.getStackTraceString(e));
      String message = ErrorMessages.getMessage(4101);
      PlayerErrorDetail details = new PlayerErrorDetail(e.getClass().getSimpleName(), -1, null, e.getMessage());
      PlayerError error = new PlayerError(4101, message, details);
      mainHandler.obtainMessage(1, error).sendToTarget();
      return;
    }

    int type = 1;
    // Type 2 marks local media played on a non-local renderer; all other cases use type 1.
    if (spec.mediaSource.isLocal && !spec.renderer.isLocal()) {
       type = 2;
    }
    trackInfo = new VideoInfo(type, mediaKey, sessionToken, sessionId, durationMs);
    installCookieHandler();
    try {
      MediaMetadataParser meta = new MediaMetadataParser(spec.mediaId);
      String sessionConfig = spec.dataSource != null ? DataSourceHelper.describe(spec.dataSource) : "";
      eventSink = meta.parsePlayback(spec.mediaSource.url, spec.mediaSource.token, sessionConfig);
    } catch (Exception e) {
      NetUtils.log("NonSecurePlayer", Log.getStackTraceString(e));
      eventSink = new PlaybackData();
    }
    // Message 2 tells the main handler that setup is done; message 1 carries a PlayerError.
    mainHandler.obtainMessage(2).sendToTarget();
  }
}
