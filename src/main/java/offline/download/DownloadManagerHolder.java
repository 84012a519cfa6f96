package offline.download;

import android.content.Context;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import notifications.NotificationHelper;
import offline.SubtitleStore;
import v6.OfflineSource;

/**
 * What the SDK's downloads share: the folder they are kept in, the one cache and database that
 * media3's download manager writes and the player reads, the manager, its tracker and notices,
 * and the renderers and data sources that read a video's tracks. One set per application.
 */
public final class DownloadManagerHolder {
    private static Context appContext;
    private static StandaloneDatabaseProvider databaseProvider;
    private static SimpleCache cache;
    private static DownloadManager downloadManager;
    private static DownloadTracker downloadTracker;
    private static NotificationHelper notificationHelper;

    private DownloadManagerHolder() {
    }

    public static File getDownloadDirectory(Context context) {
        return new File(context.getFilesDir(), "vdo_downloads");
    }

    /** Whether the path, its ".." parts resolved, names a file inside that folder of the download directory. */
    public static boolean isInFolder(Context context, String folder, String path) throws IOException {
        // Canonical paths resolve ".." and links; this throws IOException when a path cannot be
        // resolved.
        String folderPath = new File(getDownloadDirectory(context), folder).getCanonicalPath();
        // The separator keeps the folder itself and a sibling sharing its prefix out: for "subs",
        // ".../subs2/a.vtt" and ".../subs" are not inside.
        return new File(path).getCanonicalPath().startsWith(folderPath + File.separator);
    }

    public static RenderersFactory createRendererFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    public static DataSource.Factory createDataSourceFactory() {
        return new DefaultHttpDataSource.Factory();
    }

    private static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // The same application gets the set already made, so the work below runs once per
        // application object.
        if (app == appContext) return;
        // a new application (as each test has) gets its own set, and the old one is released
        if (downloadManager != null) {
            try {
                downloadManager.release();
            } catch (IllegalArgumentException e) {
                // the old application is gone, and with it the receiver that the manager registered
            }
            // A second SimpleCache over the same folder cannot be opened while this one is
            // unreleased, so the release must come before the new cache is made.
            cache.release();
        }
        appContext = app;
        databaseProvider = new StandaloneDatabaseProvider(app);
        // With no evictor nothing is dropped for space; media stays in
        // files/vdo_downloads/exoplayer until it is removed.
        cache = new SimpleCache(new File(getDownloadDirectory(app), "exoplayer"), new NoOpCacheEvictor(), databaseProvider);
        // The downloaders share these two threads for their work.
        downloadManager = new DownloadManager(app, databaseProvider, cache, createDataSourceFactory(),
                Executors.newFixedThreadPool(2));
        // The tracker was built on the old manager; the next getDownloadTracker makes one on the
        // new one.
        downloadTracker = null;
        notificationHelper = new NotificationHelper();
    }

    /**
     * Each getter calls init first, so all of them hand out members of the same set.
     */
    public static DownloadManager getDownloadManager(Context context) {
        init(context);
        return downloadManager;
    }

    /** The manager that holds a request's download: the one shared manager. */
    public static DownloadManager get(Context context, DownloadRequest request) {
        return getDownloadManager(context);
    }

    /**
     * Synchronized, so callers racing here share one tracker.
     */
    public static synchronized DownloadTracker getDownloadTracker(Context context) {
        init(context);
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(appContext, createDataSourceFactory(), downloadManager);
        }
        return downloadTracker;
    }

    public static NotificationHelper getNotificationHelper(Context context) {
        init(context);
        return notificationHelper;
    }

    /** Reads and writes the cache, as downloads and precaching do; what is missing comes from the network. */
    public static CacheDataSource.Factory getCache(Context context) {
        // Takes the read-only factory and puts back a sink into the same cache; the init it runs
        // keeps that cache current.
        return getCacheDataSourceFactory(context).setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(cache));
    }

    /** The database of the download index and cache, which the SDK's own stores share. */
    public static DatabaseProvider getDatabaseProvider(Context context) {
        init(context);
        return databaseProvider;
    }

    /** The one cache of downloads and precached videos. */
    public static Cache getSimpleCache(Context context) {
        init(context);
        return cache;
    }

    /** Reads downloaded media from the cache and the rest from the network, writing nothing. */
    public static CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        init(context);
        // DefaultDataSource reads file, asset and content URIs itself and sends http(s) to the
        // HTTP factory.
        return new CacheDataSource.Factory().setCache(cache)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(appContext, createDataSourceFactory()))
                .setCacheWriteDataSinkFactory(null);
    }

    /** The local caption files that a download's metadata lists. */
    public static List<String> getCaptionPaths(DownloadRequest request) {
        List<String> paths = new ArrayList<>();
        // The path is each pair's first value, in the order the store gives them.
        for (Pair<String, OfflineSource> caption : SubtitleStore.loadSubtitleTracks(request)) paths.add(caption.first);
        return paths;
    }
}
