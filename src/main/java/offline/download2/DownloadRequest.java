package offline.download2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import model.DrmConfig;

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
  public final DrmConfig drmConfig;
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
                         DrmConfig drmConfig, int[] trackTypes, @Nullable String userId) {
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

}
