/*
 * Builds every notice from one shared builder on the single download channel, so they all carry
 * the same download icon and a title that is their only text. The progress notice is ongoing and
 * averages the downloads it is given, while the completed and failed notices name one download by
 * its metadata title.
 */
package notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.List;

import offline.DownloadEntry;

/**
 * The download service's notices: progress while downloading, and one when a download completes
 * or fails, on the service's "download_channel".
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "download_channel";

    public Notification buildProgressNotification(Context context, List<DownloadEntry> downloads) {
        // The progress is the plain mean of each download's percentage, rounded down by integer
        // division: 40 and 75 make 115, and 115 / 2 gives 57. An empty list gives 0 and, through
        // setProgress's third argument, an indeterminate bar.
        int done = 0;
        for (DownloadEntry download : downloads) done += download.percentage;
        int percent = downloads.isEmpty() ? 0 : done / downloads.size();
        return builder(context, "Downloading " + downloads.size() + " video(s)")
                .setOngoing(true)
                .setProgress(100, percent, downloads.isEmpty())
                .build();
    }

    public Notification buildCompletedNotification(Context context, DownloadEntry download) {
        return builder(context, "Saved: " + download.metadata.title).build();
    }

    public Notification buildFailedNotification(Context context, DownloadEntry download) {
        return builder(context, "Download failed: " + download.metadata.title).build();
    }

    private static NotificationCompat.Builder builder(Context context, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text);
    }
}
