/*
 * Exercises precaching. PreloadManager fetches a video's metadata, schedules one WorkManager item,
 * and caches the manifest, segments and poster, stopping at the configured cache size. The cached
 * video must then play without fetching the manifest or segments again. WorkManager runs
 * synchronously here, and the manager singleton is cleared before each test so that getOrCreate
 * applies that test's config. PreloadStore is also tested on its own for trimming down to the
 * newest ten entries.
 */
package app.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import androidx.media3.datasource.cache.Cache;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import offline.download.DownloadManagerHolder;
import offline.download2.PreloadStore;
import server.ReplacementServer;
import testsupport.Media;
import testsupport.TestPlayer;

/** Precaching: metadata, one work item, the manifest and segments cached up to the size, the poster stored. */
@RunWith(RobolectricTestRunner.class)
public class PreloadManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Media.setUp();
        // A SynchronousExecutor runs each work item on the calling thread, so queued precache work
        // completes without a separate worker pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        // each test's application is a new process, with no manager from before
        ReflectionHelpers.setStaticField(PreloadManager.class, "instance", null);
    }

    /**
     * Returns the cached byte count for a file under the dash media path, keyed by its full URL.
     * Offset 0 with length -1 counts from the start with no end, so 0 means nothing was cached.
     */
    private static long cached(Cache cache, String file) {
        return cache.getCachedBytes("https://cdn.media-host.example/media/dash/" + file, 0, -1);
    }

    /**
     * Queries every WorkInfo state, so finished and failed items are counted too. The list size is
     * therefore the number of items ever enqueued.
     */
    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(Arrays.asList(WorkInfo.State.values()))).get();
    }

    @Test
    public void aPrecachedVideoIsCachedWithItsPosterAndPlaysFromTheCache() throws Exception {
        // A 50 MB size leaves room for both segment files polled below.
        PreloadManager.getOrCreate(app, new PreloadConfig().setCacheSizeInMb(50)).preload("dash-1", null, "en");
        Cache cache = DownloadManagerHolder.getSimpleCache(app);
        Media.runUntil(() -> cached(cache, "chunk-0-6.m4s") > 0 && cached(cache, "chunk-1-6.m4s") > 0
                && PreloadStore.getInstance(app).getCachedCount() == 1, 20_000);
        // One preload produces exactly one work item.
        assertEquals(1, work().size());
        assertTrue(cached(cache, "manifest.mpd") > 0);
        assertTrue(new File(DownloadManagerHolder.getDownloadDirectory(app), "posters/poster.png").isFile());

        // Requests made before playback are skipped by index, so only the requests made by this
        // playback are checked.
        int served = ReplacementServer.mediaRequests().size();
        TestPlayer player = new TestPlayer();
        try {
            player.loadUntil(TestPlayer.video("dash-1").build(), "ended");
            assertTrue(player.errors.isEmpty() && player.loadErrors.isEmpty());
            // the manifest and segments come from the cache; only the poster and captions are fetched
            for (String path : ReplacementServer.mediaRequests().subList(served, ReplacementServer.mediaRequests().size())) {
                assertFalse(path, path.startsWith("/media/dash/"));
            }
        } finally {
            TestPlayer.releaseEngine();
        }
    }

    @Test
    public void precachingStopsAtTheConfiguredSizeAndAFailedFetchSchedulesNothing() throws Exception {
        // A size of 0 MB lets the manifest be cached but no segment. The first preload names an
        // unknown video, whose failed metadata fetch must enqueue no work.
        PreloadManager manager = PreloadManager.getOrCreate(app, new PreloadConfig().setCacheSizeInMb(0));
        manager.preload("no-such-video", null, null);
        manager.preload("dash-1", null, null);
        Cache cache = DownloadManagerHolder.getSimpleCache(app);
        Media.runUntil(() -> cached(cache, "manifest.mpd") > 0 && PreloadStore.getInstance(app).getCachedCount() == 1, 20_000);
        // The extra second gives any segment fetch time to land before zero is asserted.
        Thread.sleep(1000);
        // a size of nothing stops before the first segment
        assertEquals(0, cached(cache, "chunk-0-1.m4s") + cached(cache, "chunk-1-1.m4s"));
        // Only the dash-1 preload enqueued work.
        assertEquals(1, work().size());
    }

    @Test
    public void theStoreKeepsTheTenNewestVideosAndTheirPosters() throws Exception {
        PreloadStore store = PreloadStore.getInstance(app);
        // The first poster file exists on disk, so its removal can be seen after trimming.
        File oldest = new File(app.getFilesDir(), "poster-0.png");
        assertTrue(oldest.createNewFile());
        for (int i = 0; i < 12; i++) {
            store.cacheMedia("video-" + i, "https://cdn.media-host.example/media/poster.png",
                    new File(app.getFilesDir(), "poster-" + i + ".png").getPath(), null, null, null);
        }
        // Twelve entries are stored. Trimming keeps ten and deletes the file of the oldest poster.
        store.trimCache(app);
        assertEquals(10, store.getCachedCount());
        assertFalse(oldest.exists());
    }
}
