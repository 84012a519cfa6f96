package offline.download2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class holding all parameters to be used for a download task.
 */
final public class DownloadRequest {

  /**
   * Content (video) id.
   */
  public final String contentId;
  /**
   * Must be non-null: equals and hashCode read it without a null check.
   */
  public final String profileId;
  public final String pairingToken;
  /**
   * Url from which content is to be downloaded, can be http, https
   * or file
   */
  public final String url;
  /**
   * Url to be used for license requests.
   */
  public final String serverUrl;
  /**
   * Tracks passed along with license requests.
   */
  public final ArrayList<Integer> requestedTracks;
  /**
   * JSON holding the token and either the video id or the playback info.
   */
  public final String drmRequestJson;
  public final String sessionTag;
  @Nullable
  public final String clientInfo;
  public final String downloadPath;
  public final String keyType;
  /**
   * DRM scheme
   */
  public final String drmScheme;
  /**
   * DRM config
   */
  @NonNull
  public final MediaItem.DrmConfiguration drmConfig;
  /**
   * Track types
   */
  @Nullable
  public final int[] trackTypes;
  /**
   * User id
   */
  @Nullable
  public final String userId;

  public DownloadRequest(String contentId, String profileId, @Nullable String pairingToken,
                         String contentUrl, String serverUrl, ArrayList<Integer> requestedTracks,
                         String drmRequestJson, String sessionTag, @Nullable String clientInfo,
                         String downloadPath, String keyType, String drmScheme,
                         MediaItem.DrmConfiguration drmConfig, int[] trackTypes, @Nullable String userId) {
    this.contentId = contentId;
    this.profileId = profileId;
    this.pairingToken = pairingToken;
    url = contentUrl;
    this.serverUrl = serverUrl;
    this.requestedTracks = requestedTracks;
    this.drmRequestJson = drmRequestJson;
    this.sessionTag = sessionTag;
    this.clientInfo = clientInfo;
    this.downloadPath = downloadPath;
    this.keyType = keyType;
    this.drmScheme = drmScheme;
    this.drmConfig = drmConfig;
    this.trackTypes = trackTypes;
    this.userId = userId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((null == o) || getClass() != o.getClass()) return false;
    DownloadRequest that = (DownloadRequest) o;
    // contentId and profileId must be non-null. requestedTracks is left out of both equals and
    // hashCode.
    return contentId.equals(that.contentId) && profileId.equals(that.profileId)
      && (Objects.equals(pairingToken, that.pairingToken))
      && (Objects.equals(url, that.url))
      && (Objects.equals(serverUrl, that.serverUrl))
      && (Objects.equals(userId, that.userId))
      && (Objects.equals(drmRequestJson, that.drmRequestJson))
      && (Objects.equals(sessionTag, that.sessionTag))
      && (Objects.equals(clientInfo, that.clientInfo))
      && (Objects.equals(downloadPath, that.downloadPath))
      && (Objects.equals(keyType, that.keyType))
      && (Objects.equals(drmScheme, that.drmScheme))
      && (Objects.equals(drmConfig, that.drmConfig))
      && Arrays.equals(trackTypes, that.trackTypes);
  }

  @Override
  public int hashCode() {
    // Covers the same fields as equals, so equal requests always hash alike.
    int result = contentId.hashCode();
    result = 31 * result + profileId.hashCode();
    result = 31 * result + (pairingToken != null ? pairingToken.hashCode() : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (serverUrl != null ? serverUrl.hashCode() : 0);
    result = 31 * result + (drmRequestJson != null ? drmRequestJson.hashCode() : 0);
    result = 31 * result + (sessionTag != null ? sessionTag.hashCode() : 0);
    result = 31 * result + (clientInfo != null ? clientInfo.hashCode() : 0);
    result = 31 * result + (downloadPath != null ? downloadPath.hashCode() : 0);
    result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
    result = 31 * result + (drmScheme != null ? drmScheme.hashCode() : 0);
    result = 31 * result + (drmConfig != null ? drmConfig.hashCode() : 0);
    result = 31 * result + (userId != null ? userId.hashCode() : 0);
    // Arrays.hashCode is used because trackTypes is an array and is compared by content in equals.
    result = 31 * result + Arrays.hashCode(trackTypes);
    return result;
  }

  /**
   * The request as JSON, with the track ids, poster and key set id of the builder it came from.
   */
  public String toJsonString() throws JSONException {
    JSONObject json = new JSONObject().put("contentId", contentId).put("profileId", profileId).put("url", url)
        .put("serverUrl", serverUrl).put("drmRequestJson", drmRequestJson).put("downloadPath", downloadPath)
        .put("keyType", keyType).put("drmScheme", drmScheme).put("tids", tids).put("posters", posters);
    if (drmConfig.getKeySetId() != null) json.put("keySetId", new String(drmConfig.getKeySetId()));
    return json.toString();
  }

  private String tids;
  private JSONArray posters;

  /**
   * Builds the request of one download: its id, output path, manifest profile, manifest and license
   * URLs, the credentials for its license, a stored key set id and the selected track ids as JSON.
   */
  public static class Builder {
    private final DownloadRequest request;

    public Builder(String mediaId, String downloadPath, String profile, String manifestUrl, String licenseUrl,
                   String authToken, String authData, @Nullable String keySetId, String tidsJson) {
      MediaItem.DrmConfiguration.Builder drm = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
      if (licenseUrl != null) drm.setLicenseUri(licenseUrl);
      if (keySetId != null) drm.setKeySetId(keySetId.getBytes());
      request = new DownloadRequest(mediaId, profile, authToken, manifestUrl, licenseUrl, new ArrayList<>(), authData,
          null, null, downloadPath, "offline", "widevine", drm.build(), null, null);
      request.tids = tidsJson;
      request.posters = new JSONArray();
    }

    public Builder addPoster(int index, @Nullable String url) {
      if (url != null) request.posters.put(url);
      return this;
    }

    public DownloadRequest build() {
      return request;
    }
  }
}
