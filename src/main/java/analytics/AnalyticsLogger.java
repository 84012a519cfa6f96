/*
 * Writes download events and errors as info lines in the SDK's log under the DownloadAnalytics
 * tag, through one instance shared by all callers.
 */
package analytics;

import android.content.Context;

import androidx.media3.exoplayer.offline.Download;

import n6.DiagUtils;
import offline.DownloadEntry;
import offline.DownloadSelection;
import offline.download2.DownloadRequest;

/**
 * Records the download events and errors in the SDK's log, with the media, state and progress.
 */
public class AnalyticsLogger {
    private static final String TAG = "DownloadAnalytics";
    private static final AnalyticsLogger instance = new AnalyticsLogger();

    public static AnalyticsLogger getInstance() {
        return instance;
    }

    public void logDownloadEvent(Context context, Download download, String event, DownloadSelection selection) {
        // The line holds the event, the request id, the download state and the percent downloaded.
        DiagUtils.logInfo(TAG, event + " " + download.request.id + " state " + download.state + " "
                + download.getPercentDownloaded() + "%");
    }

    public void logDownloadError(Context context, DownloadEntry entry, String event, DownloadRequest spec,
                                 DownloadSelection selection, String downloadDirectory) {
        // An error line names the media id, the entry's reason code and message, and the download
        // directory.
        DiagUtils.logInfo(TAG, event + " " + entry.metadata.mediaId + " code " + entry.reason + " " + entry.message
                + " in " + downloadDirectory);
    }
}
