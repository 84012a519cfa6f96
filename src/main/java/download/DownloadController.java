/*
 * Offers the SDK's downloads through one instance per application context, wrapping the
 * DownloadTracker that DownloadManagerHolder supplies. enqueue fills in the default download
 * folder when none is given, builds a MediaItem from the manifest URL and media id, and hands both
 * to the tracker. Each app listener is wrapped in an adapter that sorts tracker callbacks by
 * status. A map keeps each listener with its adapter so that the adapter can be unregistered
 * later. Remove, resume, stop and query delegate straight to the tracker.
 */
package download;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.database.DatabaseIOException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import offline.DownloadEntry;
import offline.DownloadManager;
import offline.DownloadOptions;
import offline.DownloadSelection;
import offline.download.DownloadManagerHolder;
import offline.download.DownloadTracker;
import offline.download2.VdoReporter;

/**
 * The SDK's downloads as apps reach them: enqueue, stop, resume, remove and list, and listeners
 * told of each change.
 */
public class DownloadController {
    /** Gets the downloads that a query matched. */
    public interface QueryCallback {
        void onResult(List<DownloadEntry> entries);
    }

    private static DownloadController instance;

    private final Context context;
    private final DownloadTracker tracker;
    /**
     * The key is the app's listener and the value is the adapter actually registered with the
     * tracker. removeEventListener needs that same adapter object to unregister it.
     */
    private final Map<DownloadManager.Listener, DownloadTracker.DownloadListener> listeners = new HashMap<>();

    private DownloadController(Context context) {
        this.context = context;
        this.tracker = DownloadManagerHolder.getDownloadTracker(context);
    }

    /**
     * synchronized keeps concurrent first calls from building two instances.
     */
    public static synchronized DownloadController getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a new instance with its own tracker lookup and an
        // empty listener map.
        if (instance == null || instance.context != appContext) instance = new DownloadController(appContext);
        return instance;
    }

    /** Fetches the license and downloads the selected tracks of the video. */
    public void enqueue(DownloadSelection selection) {
        DownloadOptions options = selection.selection.mediaInfo;
        // With no location given, a copy of the selection is made that keeps its other fields and
        // uses the absolute path of the default download folder.
        if (selection.downloadLocation == null) {
            selection = new DownloadSelection(selection.selection, selection.displayTitle, selection.displayDescription,
                    DownloadManagerHolder.getDownloadDirectory(context).getAbsolutePath());
        }
        MediaItem item = new MediaItem.Builder().setUri(options.manifestUrl).setMediaId(options.mediaId).build();
        // The renderer factory is built fresh from the application context on each enqueue.
        tracker.prepareDownload(item, DownloadManagerHolder.createRendererFactory(context), selection, true);
    }

    public void addEventListener(DownloadManager.Listener listener) {
        DownloadTracker.DownloadListener adapter = new DownloadTracker.DownloadListener() {
            @Override
            public void onDownloadsListed(Set<String> downloadIds) {
            }

            @Override
            public void onDownloadChanged(DownloadEntry entry, Exception finalException) {
                String mediaId = entry.metadata.mediaId;
                // Queued, completed and failed each get their own callback. Any other status is
                // reported through onChanged.
                if (entry.status == DownloadEntry.STATUS_QUEUED) {
                    listener.onQueued(mediaId, entry);
                } else if (entry.status == DownloadEntry.STATUS_COMPLETED) {
                    listener.onCompleted(mediaId, entry);
                } else if (entry.status == DownloadEntry.STATUS_FAILED) {
                    listener.onFailed(mediaId, entry);
                } else {
                    listener.onChanged(mediaId, entry);
                }
            }

            @Override
            public void onDownloadRemoved(DownloadEntry entry) {
                listener.onDeleted(entry.metadata.mediaId);
            }

            @Override
            public void onDownloadError(String downloadId, DownloadEntry entry) {
                // Here the tracker's download id is passed as the first argument, where
                // onDownloadChanged passes the entry's media id.
                listener.onFailed(downloadId, entry);
            }
        };
        listeners.put(listener, adapter);
        tracker.addListener(adapter);
    }

    public void removeEventListener(DownloadManager.Listener listener) {
        // The mapping is removed along with unregistering, so the same listener can be added again
        // later.
        tracker.removeListener(listeners.remove(listener));
    }

    /** Removes the download with its media, poster and captions. */
    public void removeDownload(String mediaId) {
        // A database failure is reported and swallowed, so the caller gets no sign that removal
        // failed.
        try {
            tracker.removeDownload(mediaId);
        } catch (DatabaseIOException e) {
            VdoReporter.getInstance(context).reportException(e, null, true);
        }
    }

    public void resumeDownload(String mediaId) {
        // Resuming maps to the tracker's start, and stopping maps to its pause.
        tracker.startDownload(mediaId);
    }

    public void stopDownload(String mediaId) {
        tracker.pauseDownload(mediaId);
    }

    public void queryDownloads(DownloadManager.Query query, QueryCallback callback) {
        // The tracker is read synchronously, so the callback runs on the caller's thread before
        // queryDownloads returns.
        callback.onResult(tracker.getDownloadStatuses(query.mediaIds, query.statuses));
    }
}
