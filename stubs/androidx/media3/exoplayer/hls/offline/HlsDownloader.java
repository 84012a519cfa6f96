/*
 * Stand-in for media3's HLS downloader, whose module is not served: it reads the playlist (the
 * first variant of a multivariant one) and writes the playlists and every segment into the cache
 * of the given factory, reporting the bytes written after each. Only the members that the SDK
 * and media3's downloader factory call are here.
 */
package androidx.media3.exoplayer.hls.offline;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.offline.Downloader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public final class HlsDownloader implements Downloader {
    private final MediaItem mediaItem;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private volatile boolean canceled;

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {
        this.mediaItem = mediaItem;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
    }

    /** The form that media3's DefaultDownloaderFactory looks up; segments are written one by one. */
    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        this(mediaItem, cacheDataSourceFactory);
    }

    @Override
    public void download(ProgressListener progressListener) throws IOException, InterruptedException {
        CacheDataSource dataSource = cacheDataSourceFactory.createDataSourceForDownloading();
        Uri playlist = mediaItem.localConfiguration.uri;
        List<Uri> segments = HlsMediaSource.readSegments(dataSource, playlist);
        long written = 0;
        for (int i = 0; i < segments.size(); i++) {
            // Cancel is seen only between segments; media3's downloader also stops the segment
            // being written.
            if (canceled) throw new InterruptedException("canceled");
            CacheWriter writer = new CacheWriter(dataSource, new DataSpec(segments.get(i)), null, null);
            writer.cache();
            written += dataSource.getCache().getCachedBytes(cacheDataSourceFactory.getCacheKeyFactory()
                    .buildCacheKey(new DataSpec(segments.get(i))), 0, C.LENGTH_UNSET);
            if (progressListener != null) {
                progressListener.onProgress(C.LENGTH_UNSET, written, 100f * (i + 1) / segments.size());
            }
        }
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void remove() {
        // media3's HlsDownloader deletes the cached playlists and segments here; this one throws.
        throw new UnsupportedOperationException("not needed by the SDK");
    }
}
