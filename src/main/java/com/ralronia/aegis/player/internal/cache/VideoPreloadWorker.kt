/*
 * Pre-caches the start of a DASH or HLS stream, with its captions and poster, as a WorkManager
 * job. createWorkRequest puts the cache, data source factory and config into companion fields and
 * packs everything else into the request's input Data. doWork reads that Data back and picks a
 * MIME type from the manifest's extension. scheduleManifestCache then launches a coroutine that
 * downloads segments until a byte limit is reached. In parallel, startPreloadJob fetches the
 * poster and records it in PreloadStore. createWorkRequest must run in the same process before
 * doWork, because mCacheDataSource is lateinit.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import v6.PlaybackData
import app.preload.PreloadConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import offline.download.DownloadManagerHolder
import offline.download.FileDownloader
import offline.download2.PreloadStore
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Video Preload work manager(worker) class for offline pre loading
 * 1. This offline pre loading happens with the video poster and playback options passed in.
 */
class VideoPreloadWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    private val TAG = "VideoPreloadWorker"

    /**
     * Holds the download coroutine from scheduleManifestCache; each call replaces the previous
     * reference.
     */
    private var job: Job? = null

    companion object {
        /**
         * These companion fields are shared by every worker instance in the process, so the latest
         * createWorkRequest call decides the cache, factory and config for all workers, including
         * requests already queued.
         */
        private var cache: Cache? = null
        /**
         * The default config applies only if doWork runs before any createWorkRequest call.
         */
        private var config: PreloadConfig = PreloadConfig()

        private lateinit var mCacheDataSource: CacheDataSource.Factory
        /**
         * createWorkRequest
         * @param mCacheDataSource [CacheDataSource.Factory]
         * @param cache [Cache]
         * @param mediaId the media Id for which the manifest should be pre loaded
         * @param manifestUri [Uri] the manifest URI
         * @param languageCode language code
         * @param playerOption [PlaybackData]
         * @param config [PreloadConfig]
         */
        fun createWorkRequest(
            mCacheDataSource: CacheDataSource.Factory,
            cache: Cache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlaybackData,
            config: PreloadConfig
        ): OneTimeWorkRequest {
            VideoPreloadWorker.cache = cache
            VideoPreloadWorker.mCacheDataSource = mCacheDataSource
            VideoPreloadWorker.config = config
            // These three lists are parallel: index i of each list describes the same caption.
            // Null urls, labels or languages are kept as null entries so the indices stay aligned.
            var inputCaptionUrls: MutableList<String?> = ArrayList()
            var inputCaptionLabels: MutableList<String?> = ArrayList()
            var inputCaptionLanguage: MutableList<String?> = ArrayList()
            if (playerOption.captions != null) {
                for (caption in playerOption.captions!!) {
                    inputCaptionUrls.add(caption.url)
                    inputCaptionLabels.add(caption.label)
                    inputCaptionLanguage.add(caption.language)
                }
            }
            // Only strings, string arrays and a boolean travel through Data. poster_url is empty
            // when there are no posters, and an empty value later skips the poster download.
            val inputData = Data.Builder()
                .putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", inputCaptionUrls.toTypedArray())
                .putStringArray("caption_labels", inputCaptionLabels.toTypedArray())
                .putStringArray("caption_langs", inputCaptionLanguage.toTypedArray())
                .putString("meta_data", metaData)
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code", languageCode)
                .putBoolean("audio_only", playerOption.isAudio)
                .putString("poster_url", if (playerOption.posters != null && !playerOption.posters!!.isEmpty()) playerOption.posters!![0].url else "")
                .build()
            return OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java)
                .setInputData(inputData)
                .build()
        }
    }

    /**
     * Returns success as soon as the download coroutine is launched, not when the download
     * finishes. It returns failure when manifest_uri is missing or reading the input throws, for
     * example when media_id is absent and the !! below throws.
     */
    override fun doWork(): Result {
        return try {
            val manifestUri = inputData.getString("manifest_uri")
            val inputCaptionUrls = inputData.getStringArray("caption_urls")
            val inputCaptionLabels = inputData.getStringArray("caption_labels")
            val inputCaptionLangs = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            val metaData = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val mediaId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val isAudioOnly = inputData.getBoolean("audio_only", false)
            var result = Result.success()
            if (manifestUri == null) {
                result = Result.failure()
            } else {
                var mimeType: String = MimeTypes.VIDEO_UNKNOWN
                // The match ignores case, so a path ending in "index.MPD" counts as DASH. Any
                // other extension stays VIDEO_UNKNOWN and is later handled by the HLS branch.
                if (manifestUri.toString().endsWith(".mpd", ignoreCase = true)) {
                    mimeType = MimeTypes.APPLICATION_MPD
                } else if (manifestUri.toString().endsWith(".m3u8", ignoreCase = true)) {
                    mimeType = MimeTypes.APPLICATION_M3U8
                }
                scheduleManifestCache(config.cacheSizeMb, mediaId!!, metaData!!, metaUrl!!,
                    languageCode, posterUrl, manifestUri, inputCaptionUrls, inputCaptionLabels, inputCaptionLangs, isAudioOnly, mimeType)
            }
            result
        } catch (e: Exception) {
            Result.failure()
        }
    }

    private fun scheduleManifestCache(
        cacheSize: Long,
        mediaId: String,
        metaData: String,
        metaUrl: String,
        languageCode: String?,
        posterUrl: String?,
        manifestUri: String?,
        inputCaptionUrls: Array<String>?,
        inputCaptionLabels: Array<String>?,
        inputCaptionLangs: Array<String>?,
        isAudioOnly: Boolean,
        mimeType: String
    ) {
        // Converts megabytes to bytes. For example, a cacheSizeMb of 5 gives 5 × 1024 × 1024 =
        // 5,242,880 bytes.
        val cacheSizeBytes = cacheSize * 1024 * 1024
        try {
            val uri = Uri.parse(manifestUri)
            // The GlobalScope coroutine is not tied to the worker's lifecycle, so it keeps running
            // after doWork has returned.
            job = GlobalScope.launch(Dispatchers.IO) {
                var mediaItemBuilder = MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(mimeType)
                var downloadMediaItem = mediaItemBuilder.build()
                if (inputCaptionUrls != null && inputCaptionUrls.isNotEmpty()) {
                    downloadMediaItem = buildMediaItemWithCaptions(inputCaptionUrls, inputCaptionLabels, inputCaptionLangs,
                        downloadMediaItem)
                }
                // Only MPD goes to DashDownloader; every other MIME type, including VIDEO_UNKNOWN,
                // goes to HlsDownloader.
                if (mimeType == MimeTypes.APPLICATION_MPD) {
                    val dashDownloader = DashDownloader(downloadMediaItem,
                        mCacheDataSource)
                    // The poster job is started before the segment download, so the two run
                    // concurrently.
                    if (posterUrl != null && posterUrl.isNotEmpty()) {
                        startPreloadJob(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                    }
                    try {
                        // Stop once the configured cache size has been downloaded
                        dashDownloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= cacheSizeBytes) dashDownloader.cancel()
                        }
                    } catch (e: Exception) {
                        // Any exception from the download is logged and the coroutine ends; the
                        // work result has already been reported.
                        Log.e(TAG, Log.getStackTraceString(e))
                    }
                } else {
                    val hlsDownloader = HlsDownloader(downloadMediaItem,
                        mCacheDataSource)
                    if (posterUrl != null && posterUrl.isNotEmpty()) {
                        startPreloadJob(applicationContext, posterUrl, mediaId, metaUrl, languageCode, metaData)
                    }
                    try {
                        // Stop once the configured cache size has been downloaded
                        hlsDownloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            if (bytesDownloaded >= cacheSizeBytes) hlsDownloader.cancel()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, Log.getStackTraceString(e))
                    }
                }
            }
        } catch (ex: Exception) {
            // Only failures while parsing the URI or launching the coroutine reach this catch, and
            // they are just logged.
            Log.d(TAG, ex.toString())
        }
    }

    /**
     * Runs on the default dispatcher. Once the poster file exists, the store is trimmed when it
     * holds more than 10 entries, and the new entry is added afterwards. For example, with 11
     * cached entries the store is trimmed first, then this entry is added.
     */
    private fun startPreloadJob(
        mContext: Context,
        posterUrl: String,
        mediaId: String,
        metaUrl: String?,
        languageCode: String?,
        metaData: String?
    ) {
        GlobalScope.launch {
            val applicationContext = mContext.applicationContext
            val preloadStore = PreloadStore.getInstance(applicationContext)
            downloadPoster(applicationContext, posterUrl, mediaId)?.let {
                val size = preloadStore.cachedCount
                if (size > 10) preloadStore.trimCache(applicationContext)
                preloadStore.cacheMedia(mediaId, posterUrl, it, metaUrl, languageCode, metaData)
            }
        }
    }

    /**
     * The target is the download directory's "posters" folder, named after the poster URL's last
     * path segment. For example, a URL ending in /img/a.jpg is written to posters/a.jpg. Returns
     * null without downloading when that path falls outside the folder.
     */
    private suspend fun downloadPoster(context: Context, posterUrl: String, mediaId: String): String? {
        val destPath = File(DownloadManagerHolder.getDownloadDirectory(context),
            "posters" + "/" + Uri.parse(posterUrl).lastPathSegment).absolutePath
        // a name that leads out of the posters folder is not written
        if (!DownloadManagerHolder.isInFolder(context, "posters", destPath)) return null
        return withContext(Dispatchers.IO) {
            val posterDownloader = FileDownloader()
            // The listener sets this flag, and the loop polls it every 100 ms, blocking an IO
            // thread. Any call of the listener ends the wait, and the path is then returned.
            var completed = false
            posterDownloader.setListener { completed = true }
            posterDownloader.download(posterUrl, destPath, mediaId)
            // Wait for the poster download to finish
            while (!completed) {
                Thread.sleep(100)
            }
            destPath
        }
    }

    /**
     * Every caption is typed as WebVTT. Labels and languages are matched to urls by position, so
     * the arrays must be at least as long as inputCaptionUrls. If they are shorter, get throws,
     * and the catch returns the original item with no captions at all.
     */
    private fun buildMediaItemWithCaptions(inputCaptionUrls: Array<String>?,
                                           inputCaptionLabels: Array<String>?, inputCaptionLangs: Array<String>?,
                                           downloadMediaItem: MediaItem): MediaItem {
        var downloadMediaItem = downloadMediaItem
        try {
            var index = 0
            val subtitleConfigurations = ArrayList<MediaItem.SubtitleConfiguration>()
            if (inputCaptionUrls != null) {
                for (url in inputCaptionUrls) {
                    val subtitleConfiguration =
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(inputCaptionLangs?.get(index)).setLabel(inputCaptionLabels?.get(index)).build()
                    subtitleConfigurations.add(subtitleConfiguration)
                    index++
                }
            }
            // buildUpon copies the item with the subtitle list replaced. With no urls, the list is
            // empty.
            downloadMediaItem =
                downloadMediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigurations).build()
        } catch (e: Exception) {
            //Ignored
        }
        return downloadMediaItem
    }
}
