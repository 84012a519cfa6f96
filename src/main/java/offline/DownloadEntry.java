package offline;

import android.content.Context;
import android.util.Pair;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.Download;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One download as the SDK reports it: the video's metadata, its status, progress and error, and
 * where its files are.
 */
public class DownloadEntry {
    /**
     * The SDK's own status codes, which statusOf maps from media3 states; they are not media3's
     * values.
     */
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_REMOVING = 6;

    public final DownloadOptions.Metadata metadata;
    /** The folder that the download's media are kept in, null when unknown. */
    public final String localPath;
    public final int status;
    /** The error code of a failed download, 0 otherwise. */
    public final int reason;
    public final String message;
    public final long startTimeMs;
    public final long updateTimeMs;
    /** The size in bytes, -1 while unknown. */
    public final long totalSizeBytes;
    public final long downloadedBytes;
    public final int percentage;
    public final String posterPath;
    /** Whether the download is kept, as opposed to being removed. */
    public final boolean removable;
    private final byte[] keySetId;

    private DownloadEntry(DownloadOptions.Metadata metadata, String localPath, int status, int reason, String message,
                          long startTimeMs, long updateTimeMs, long totalSizeBytes, long downloadedBytes, int percentage,
                          String posterPath, boolean removable, byte[] keySetId) {
        this.metadata = metadata;
        this.localPath = localPath;
        this.status = status;
        this.reason = reason;
        this.message = message;
        this.startTimeMs = startTimeMs;
        this.updateTimeMs = updateTimeMs;
        this.totalSizeBytes = totalSizeBytes;
        this.downloadedBytes = downloadedBytes;
        this.percentage = percentage;
        this.posterPath = posterPath;
        this.removable = removable;
        this.keySetId = keySetId;
    }

    /** A download that failed before media3 took it: the error code and its message. */
    public static DownloadEntry create(DownloadOptions.Metadata metadata, String localPath, int reason, String message,
                                       long startTimeMs, long updateTimeMs, long totalSizeBytes, long downloadedBytes,
                                       int percentage, String posterPath, boolean removable) {
        // Always STATUS_FAILED and with no key set, so isExpired reports false for such an entry.
        return new DownloadEntry(metadata, localPath, STATUS_FAILED, reason, message, startTimeMs, updateTimeMs,
                totalSizeBytes, downloadedBytes, percentage, posterPath, removable, null);
    }

    /** The entry of a media3 download, read with the metadata that its request carries. */
    public static DownloadEntry fromDownload(Download download) {
        JSONObject data;
        try {
            // request.data holds the request's JSON. Data that is not JSON, including empty data,
            // leaves every field at its default.
            data = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        DownloadOptions.Metadata metadata = new DownloadOptions.Metadata(download.request.id,
                data.optString("title", null), data.optString("description", null));
        return new DownloadEntry(metadata, data.optString("localStorageFolder", null), statusOf(download.state),
                download.failureReason, null, download.startTimeMs, download.updateTimeMs, download.contentLength,
                download.getBytesDownloaded(), (int) download.getPercentDownloaded(), data.optString("posterPath", null),
                download.state != Download.STATE_REMOVING, download.request.keySetId);
    }

    /** The SDK's status for a media3 download state. */
    static int statusOf(int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return STATUS_QUEUED;
            case Download.STATE_STOPPED:
                return STATUS_PAUSED;
            case Download.STATE_COMPLETED:
                return STATUS_COMPLETED;
            case Download.STATE_FAILED:
                return STATUS_FAILED;
            case Download.STATE_REMOVING:
                return STATUS_REMOVING;
            // STATE_DOWNLOADING and STATE_RESTARTING both land here.
            default:
                return STATUS_DOWNLOADING;
        }
    }

    /**
     * Whether the stored license can no longer play the video: no license or playback time remains,
     * or the license is gone from the device. A download without a license never expires.
     */
    public boolean isExpired(Context context) {
        // A null or empty key set means no DRM license, so there is nothing to expire.
        if (keySetId == null || keySetId.length == 0) return false;
        OfflineLicenseHelper helper = OfflineLicenseHelper.newWidevineInstance("",
                new DefaultHttpDataSource.Factory(), new DrmSessionEventListener.EventDispatcher());
        try {
            Pair<Long, Long> remaining = helper.getLicenseDurationRemainingSec(keySetId);
            // first is the license time left and second the playback time left, both in seconds;
            // either at zero or below counts as expired.
            return remaining.first <= 0 || remaining.second <= 0;
        } catch (DrmSession.DrmSessionException e) {
            // A key set that can no longer be restored, as when the license is gone, counts as
            // expired.
            return true;
        } finally {
            // Released in finally so the helper's DRM session is freed on every path.
            helper.release();
        }
    }
}
