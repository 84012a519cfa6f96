/*
 * Preloads media by fetching its metadata for a hash, picking a playable URI from that metadata,
 * and queuing a background worker that fills the shared download cache. A process-wide instance
 * comes from getOrCreate. preload starts an asynchronous metadata fetch, and a successful fetch
 * calls enqueuePreload, while a failed fetch is dropped. The cache objects are created lazily on
 * the first enqueue, and queued work is deduplicated per resolved URI.
 */
package app.preload

import android.content.Context
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker
import media.MediaUriResolver
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import d6.MediaMetadataParser
import metadata.PlayerSession
import offline.download.DownloadManagerHolder
import y6.MediaSource

class PreloadManager private constructor(
    context: Context,
) {

    companion object {

        @Volatile
        private var instance: PreloadManager? = null

        private var config: PreloadConfig = PreloadConfig()

        @JvmStatic
        fun getOrCreate(context: Context, config: PreloadConfig): PreloadManager {
            return instance
                ?: synchronized(this) {
                    instance
                        ?: PreloadManager(context.applicationContext).also {
                            instance = it
                            this.config = config
                        }
                }
        }
    }

    private val context: Context = context.applicationContext
    /**
     * Both caches are built on first access, so creating the manager alone never touches the
     * download holder.
     */
    private val cacheLazy = lazy { DownloadManagerHolder.getCache(this.context) }
    private val databaseLazy = lazy { DownloadManagerHolder.getSimpleCache(this.context) }

    private val cache: CacheDataSource.Factory
        get() = cacheLazy.value
    private val simpleCache: Cache
        get() = databaseLazy.value

    fun preload(mediaId: String, otp: String?, languageCode: String?) {
        requestMeta(mediaId, otp, languageCode)
    }

    private fun requestMeta(
        hash: String,
        otp: String?,
        languageCode: String?
    ) {
        var metaUrl = "https://dev.media-host.example/api/meta/$hash"
        // With hash abc and otp 123 the path ends in meta/abc/player/123, while a null or empty
        // otp leaves it ending in meta/abc.
        if (otp != null && otp.isNotEmpty()) {
            metaUrl += "/player/$otp"
        }

        val session = PlayerSession(context)
        val metaSource = MediaSource.Builder()
            .mediaId(hash)
            .language(languageCode)
            .build()

        session.fetch(
            metaUrl,
            metaSource.token,
            metaSource,
            object : PlayerSession.Callback {
                override fun onStart(
                    source: Any?,
                    inFlightCount: Int,
                    onlineState: String?,
                    isFetchRetried: Boolean
                ) = Unit

                override fun onSuccess(
                    token: Any,
                    inFlightCount: Int,
                    meta: String,
                    responseSize: Long,
                    metaUrl: String,
                    languageCode: String
                ) {
                    // Only the path of the metadata URL is forwarded to the worker, without host
                    // or query.
                    val metaPath = android.net.Uri.parse(metaUrl).path!!
                    enqueuePreload(hash, meta, metaPath, languageCode)
                }

                // A failed fetch is ignored, so nothing is queued and the caller is not told.
                override fun onFailure(
                    token: Any,
                    inFlightCount: Int,
                    errorMessage: String?,
                    throwable: Throwable?,
                    metaUrl: String,
                    languageCode: String
                ) = Unit
            }
        )
    }

    private fun enqueuePreload(
        hash: String,
        meta: String,
        metaPath: String,
        languageCode: String
    ) {
        val parser = MediaMetadataParser(meta)
        val tracks = parser.types
        // Only the first track type is used, and having no types or no URL for that type ends the
        // preload.
        if (tracks.isNullOrEmpty()) return
        val trackUrl = parser.getUrl(tracks[0]) ?: return
        // An empty URL becomes null here, so the resolver's result alone decides the URI.
        val playableUri =
            if (trackUrl.isNotEmpty()) android.net.Uri.parse(trackUrl) else null

        val sessionData = parser.getPlaybackData(hash, null)
        // A locally resolved URI takes precedence over the one from the metadata.
        val resolvedUri = try {
            // If the resolver throws or returns null, the URI from the metadata is used instead,
            // and when that is null too, nothing is queued.
            MediaUriResolver.resolve(context, hash, meta, null) ?: playableUri
        } catch (e: Exception) {
            playableUri
        } ?: return

        val request = VideoPreloadWorker.Companion.createWorkRequest(
            mCacheDataSource = cache,
            cache = simpleCache,
            mediaId = hash,
            manifestUri = resolvedUri,
            metaData = meta,
            metaUrl = metaPath,
            languageCode = languageCode,
            playerOption = sessionData!!,
            config = config
        )

        // The resolved URI string is the unique work name, and KEEP leaves any queued or running
        // work under that name in place, so a repeated preload of the same URI adds nothing.
        WorkManager.getInstance(context).enqueueUniqueWork(
            resolvedUri.toString(),
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
