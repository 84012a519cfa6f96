/*
 * Keeps an in-memory map of media3 downloads keyed by request id. The map is seeded from the
 * download index on a background thread and kept current by a DownloadManager listener, which
 * relays every change and removal to registered DownloadListener objects. prepareDownload creates
 * a DownloadRequestHandler that prepares a DownloadHelper and builds a spec and JSON metadata. For
 * DRM content it can first fetch an offline license on a LicenseFetchTask; it then sends the
 * add-download command to VdoDownloadService and queues poster and caption file downloads. While
 * any listener is registered, every current download is re-announced on the main thread once a
 * second. Removal deletes poster and caption files, releases a stored Widevine license and removes
 * the download through a manager.
 */
package offline.download

import android.media.MediaDrm
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.database.DatabaseIOException
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import analytics.AnalyticsLogger

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService

import n6.DiagUtils as CommonUtils

import d6.ErrorEntry as ErrorMessage

import offline.download2.DownloadRequest
import offline.download2.VdoReporter as ErrorReporter
import offline.download2.DownloadException as LicenseError
import license.LicenseParams as LicenseRequest
import offline.download2.LicenseFetcher
import offline.download2.LicenseRequestBuilder
import offline.download2.LicenseResult as OfflineLicense
import offline.DownloadOptions as OfflineMediaInfo

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import offline.DownloadEntry as DownloadStatus
import offline.DownloadSelection as MediaDownloadRequest

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sdk.R

import v6.OfflineSource as CaptionInfo
import v6.Track as TrackInfo

import app.vdo.util.ErrorCatalog as ErrorMessages
import app.vdo.util.PlayerUtils

/**
 * Tracks media that has been downloaded.
 */
open class DownloadTracker protected constructor(
    context: Context,
    dataSourceFactory: DataSource.Factory,
    downloadManager: DownloadManager
) {
    /** Listens for changes in the tracked downloads.  */
    interface DownloadListener {
        /** Called with the ids of the downloads that were just listed.  */
        fun onDownloadsListed(downloadIds: Set<String?>)
        /**
         * Reached from the manager listener, the once-a-second refresh and poster or caption
         * completion; finalException is null except when the manager supplies one.
         */
        fun onDownloadChanged(download: DownloadStatus, finalException: Exception?)
        /**
         * Called after the removed download has already left the tracker's cache.
         */
        fun onDownloadRemoved(download: DownloadStatus)
        /**
         * Called with the media id and a status built by notifyError, which has no media3 Download
         * behind it.
         */
        fun onDownloadError(downloadId: String, download: DownloadStatus)
    }

    /**
     * Holds the application context, so the tracker never keeps an Activity alive.
     */
    private val context: Context
    private val dataSourceFactory: DataSource.Factory
    /**
     * CopyOnWriteArraySet lets listeners be added or removed while a notification loop is
     * iterating, and adding the same listener twice keeps one entry.
     */
    private val listeners: CopyOnWriteArraySet<DownloadListener>
    /**
     * Cache of every known download by request id, filled from the index at start and updated by
     * managerListener; status queries, deletePosterAndCaptions and onFileDownloaded read only this
     * map.
     */
    private val downloads: ConcurrentHashMap<String, Download>
    /**
     * getDownload asks the index directly, so it can find entries that the cache does not yet
     * hold.
     */
    private val downloadIndex: DownloadIndex
    /**
     * Base selector parameters; selectTracks layers the requested track overrides on top of these
     * for each download.
     */
    private val trackSelectorParameters: DefaultTrackSelector.Parameters
    private val analyticsLogger: AnalyticsLogger

    private var serviceClass: Class<*>? = null
    /**
     * True between startRefresh and stopRefresh; while set, notifyAllDownloads reposts itself on
     * handler.
     */
    private var refreshing: Boolean = false
    /**
     * Main-looper handler that carries the refresh loop; both notifyAllDownloads and stopRefresh
     * clear all of its pending callbacks.
     */
    private val handler: Handler

    /**
     * Replaced by every prepareDownload call; its request is attached to the analytics event for
     * every download change, whichever download changed.
     */
    private var currentHandler: DownloadRequestHandler? = null

    /**
     * Written only by prepareDownload; each handler reads its own constructor copy instead of this
     * field.
     */
    private var startImmediately: Boolean = true

    /**
     * Registered on the main manager in init and again on the manager that restartDownload uses,
     * so removals from either reach the cache and listeners.
     */
    private val managerListener: DownloadManager.Listener =
        object : DownloadManager.Listener {
            // The cache is keyed by the request's id and overwritten on every change, so it holds the
            // latest state of each download.
            override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
                downloads.put(download.request.id, download)
                // Converted once and the same status object is given to every listener.
                val state: DownloadStatus = DownloadStatus.fromDownload(download)
                for (listener in listeners) {
                    listener.onDownloadChanged(state, finalException)
                }

                analyticsLogger.logDownloadEvent(context, download, "downloadChanged", currentHandler?.downloadRequest)
            }

            override fun onDownloadRemoved(manager: DownloadManager, removedDownload: Download) {
                // The entry leaves the cache before listeners are told, so a status query made
                // from a listener no longer returns it.
                downloads.remove(removedDownload.request.id)
                for (listener in listeners) {
                    listener.onDownloadRemoved(DownloadStatus.fromDownload(removedDownload))
                }

                analyticsLogger.logDownloadEvent(context, removedDownload, "downloadRemoved", null)
            }
        }

    init {
        this.context = context.applicationContext
        this.dataSourceFactory = dataSourceFactory
        this.listeners = CopyOnWriteArraySet()
        this.downloads = ConcurrentHashMap<String, Download>()
        downloadIndex = downloadManager.downloadIndex
        // Uses the context as passed rather than the application context stored above.
        trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        // Bound to the main looper, so refresh notifications always run on the main thread.
        handler = Handler(Looper.getMainLooper())
        analyticsLogger = AnalyticsLogger.getInstance()

        // The listener is attached before the index is read, so changes that arrive during loading
        // also land in the cache.
        downloadManager.addListener(managerListener)
        // The index is read on AsyncTask's background executor so the constructor does not block
        // on the database; until it finishes, status queries may return an empty list.
        AsyncTask.execute(Runnable { this@DownloadTracker.loadDownloadsFromIndex() })
    }

    /**
     * Announces each download the manager currently holds, not the cached map, to every listener;
     * while refreshing, it schedules itself again 1000 ms later.
     */
    private fun notifyAllDownloads() {
        for (download in serviceDownloads) {
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownload(download), null)
            }
        }

        if (refreshing) {
            // Clearing every pending callback first keeps at most one scheduled repost, so
            // repeated startRefresh calls do not stack loops.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(Runnable { this@DownloadTracker.notifyAllDownloads() }, 1000)
        }
    }

    /**
     * Read fresh from the holder's manager on each access; checkNotNull throws if the holder
     * returns null.
     */
    private val serviceDownloads: MutableList<Download>
        get() {
            val downloadManager = Assertions.checkNotNull(DownloadManagerHolder.getDownloadManager(context))
            return downloadManager.currentDownloads
        }

    @Throws(DatabaseIOException::class)
    fun getDownload(contentId: String): Download? {
        return downloadIndex.getDownload(contentId)
    }

    /**
     * With null or empty states, returns the live cache itself rather than a copy. Otherwise it
     * collects into a new map the cached downloads whose status equals any listed state. For
     * example, states [2, 3] keep downloads with status 2 or 3. Since the result is keyed by id, a
     * state listed twice adds nothing new.
     */
    private fun getDownloadsForStates(states: IntArray?): ConcurrentHashMap<String, Download> {
        if (states == null || states.isEmpty()) {
            return this.downloads
        }
        val filteredDownloads = ConcurrentHashMap<String, Download>()

        for (state in states) {
            for (entry in this.downloads.entries) {
                val download = entry.value
                val cachedState: DownloadStatus = DownloadStatus.fromDownload(download)
                if (cachedState.status == state) filteredDownloads.put(download.request.id, download)
            }
        }

        return filteredDownloads
    }

    /**
     * Keeps every download whose metadata mediaId is in mediaIds, or all of them when mediaIds is
     * null; an empty array matches none. Before returning, it tells every listener the matching
     * ids through onDownloadsListed.
     */
    fun getDownloadStatuses(mediaIds: Array<String>?, states: IntArray?): MutableList<DownloadStatus> {
        val downloads = getDownloadsForStates(states)

        val list: MutableList<DownloadStatus> = java.util.ArrayList<DownloadStatus>()
        val downloadedIds: MutableSet<String?> = kotlin.collections.HashSet<String?>()
        for (entry in downloads.entries) {
            val download = DownloadStatus.fromDownload(entry.value)
            if (mediaIds == null || kotlin.collections.listOf(*mediaIds).contains(download.metadata.mediaId)) {
                list.add(download)
                downloadedIds.add(download.metadata.mediaId)
            }
        }
        for (listener in listeners) {
            listener.onDownloadsListed(downloadedIds)
        }
        return list
    }

    /**
     * Same as getDownloadStatuses, but a download is kept only when its removable flag equals the
     * argument; listeners are still told the matching ids.
     */
    fun getDownloadStatusesFiltered(
        mediaIds: Array<String>?,
        states: IntArray?,
        removable: Boolean
    ): MutableList<DownloadStatus> {
        val downloads = getDownloadsForStates(states)

        val list: MutableList<DownloadStatus> = java.util.ArrayList<DownloadStatus>()
        val downloadedIds: MutableSet<String?> = kotlin.collections.HashSet<String?>()
        for (entry in downloads.entries) {
            val download = DownloadStatus.fromDownload(entry.value)
            if (download.removable == removable) {
                if (mediaIds == null || kotlin.collections.listOf(*mediaIds).contains(download.metadata.mediaId)) {
                    list.add(download)
                    downloadedIds.add(download.metadata.mediaId)
                }
            }
        }
        for (listener in listeners) {
            listener.onDownloadsListed(downloadedIds)
        }
        return list
    }

    /**
     * checkNotNull throws IllegalStateException for null. The first listener starts the refresh
     * loop, whose first pass runs at once and announces all current downloads to every listener.
     */
    fun addListener(listener: DownloadListener?) {
        checkNotNull(listener)
        listeners.add(listener)
        if (!refreshing) {
            startRefresh()
        }
    }

    /**
     * mediaItem and downloadRequest must be non-null, because the !! operators throw otherwise. A
     * cached download under the same media id is removed first unless it has failed, and building
     * the new handler starts preparation at once.
     */
    fun prepareDownload(
        mediaItem: MediaItem?,
        renderersFactory: RenderersFactory,
        downloadRequest: MediaDownloadRequest?,
        startImmediately: Boolean
    ) {
        this.startImmediately = startImmediately
        var oldDownload = downloads[mediaItem!!.mediaId]
        // state 4: the earlier download failed
        if (oldDownload != null && oldDownload.state != Download.STATE_FAILED) {
            try {
                // A failed removal is only logged, and the new download is still prepared.
                removeDownload(oldDownload.request.id)
            } catch (e: IOException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }
        }
        // Replaces the reference to any earlier handler; the earlier handler's preparation is not
        // cancelled here.
        currentHandler = DownloadRequestHandler(
            DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, dataSourceFactory),
            downloadRequest!!,
            startImmediately
        )
    }

    fun getServiceClass(): Class<*>? {
        return serviceClass
    }

    /**
     * Null is ignored; when the last listener leaves, the refresh loop stops.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            listeners.remove(listener)
        }
        if (refreshing && listeners.isEmpty()) {
            stopRefresh()
        }
    }

    @Throws(DatabaseIOException::class)
    fun removeDownload(contentId: String) {
        this.deletePosterAndCaptions(contentId)
        val download = getDownload(contentId) ?: return
        releaseLicense(download)

        val posterPath = DownloadStatus.fromDownload(download).localPath
        // The check is a substring test: with download directory D, a localPath of D/exoplayer/abc
        // matches, while a path outside D goes to restartDownload instead.
        if (posterPath != null && posterPath.contains(DownloadManagerHolder.getDownloadDirectory(context).absolutePath)) {
            DownloadManagerHolder.getDownloadManager(context).removeDownload(contentId)
            return
        }
        // A fresh main-looper Handler is used, so stopRefresh, which clears the field handler,
        // cannot drop this posted removal.
        Handler(Looper.getMainLooper()).post(Runnable { this@DownloadTracker.restartDownload(download, contentId) })
    }

    /** The offline license that a download stored goes with the download. */
    private fun releaseLicense(download: Download) {
        // A download without a key set id has no offline license to release.
        val keySetId = download.request.keySetId ?: return
        // MediaDrm.removeOfflineLicense exists only from API 29, so on older devices the stored
        // license is left in place.
        if (Util.SDK_INT < 29) return
        try {
            val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
            mediaDrm.removeOfflineLicense(keySetId)
            mediaDrm.close()
        } catch (e: Exception) {
            // Any DRM failure is only logged, so removing the download never fails because of the
            // license.
            CommonUtils.logError(TAG, Log.getStackTraceString(e))
        }
    }

    private fun restartDownload(download: Download, contentId: String) {
        // Asks the holder for the manager tied to this request, which may differ from the one
        // attached in init.
        val existingDownloadManager = DownloadManagerHolder.get(context, download.request)

        // Attaching managerListener makes the following removal update the cache and reach
        // listeners through onDownloadRemoved.
        existingDownloadManager.addListener(managerListener)
        existingDownloadManager.removeDownload(contentId)
    }

    /**
     * Stop reason 0 is media3's value for no stop reason, so the manager may run the download
     * again. Any exception while sending to the service is reported through ErrorReporter rather
     * than thrown.
     */
    fun startDownload(contentId: String) {
        try {
            DownloadService.sendSetStopReason(
                context, VdoDownloadService::class.java, contentId,
                0, this.isServiceForeground()
            )
        } catch (e: Exception) {
            ErrorReporter.getInstance(context).reportException(e, null, true)
        }
    }

    /**
     * A non-zero stop reason makes the manager stop the download while keeping what was already
     * fetched; errors are reported rather than thrown.
     */
    fun pauseDownload(contentId: String) {
        try {
            DownloadService.sendSetStopReason(
                context, VdoDownloadService::class.java, contentId,
                1, this.isServiceForeground()
            )
        } catch (e: Exception) {
            ErrorReporter.getInstance(context).reportException(e, null, true)
        }
    }

    /**
     * When the service is not running, the command uses foreground mode only if the app is in the
     * foreground. When it is running, the mode matches the service's own foreground state. For
     * example, a running background service gives false even while the app is visible.
     */
    private fun isServiceForeground(): Boolean {
        val state: kotlin.Pair<Boolean, Boolean> =
            getServiceState(context)
        val serviceFGNotificationShown: Boolean = PlayerUtils.isAppInForeground()
        if (!state.first) return serviceFGNotificationShown
        return state.second
    }

    /**
     * Copies every indexed download into the cache. The use block closes the cursor even on
     * failure, and an IOException only logs, leaving whatever rows were read before the error.
     */
    private fun loadDownloadsFromIndex() {
        try {
            val cursor = downloadIndex.getDownloads()
            cursor.use { cursor ->
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    downloads.put(download.request.id, download)
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to refresh downloads", e)
        }
    }

    /**
     * Scans the cache for the first request whose media item id equals contentId and deletes its
     * poster and caption files; nothing happens when the download is not cached. The poster path
     * comes from the request's UTF-8 JSON data, and a JSONException there, for example when the
     * key is absent, skips only the poster.
     */
    private fun deletePosterAndCaptions(contentId: String) {
        for (entry in downloads.entries) {
            val request = entry.value.request
            if (request.toMediaItem().mediaId != contentId) continue
            try {
                val downloadMetaData = JSONObject(String(request.data, Charsets.UTF_8))
                if (File(downloadMetaData.getString("posterPath"))
                        .delete()
                ) CommonUtils.logInfo(
                    TAG, String.format(
                        "Poster for mediaId %s is deleted",
                        contentId
                    )
                )
            } catch (e: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(e))
            }

            val captionUris: MutableList<String> = DownloadManagerHolder.getCaptionPaths(request)
            for (captionstr in captionUris) {
                if (File(captionstr).delete()) CommonUtils.logInfo(
                    TAG, String.format(
                        "Caption %s for mediaId %s is deleted",
                        Uri.parse(captionstr).getLastPathSegment(), contentId
                    )
                )
            }
            // Only the first matching request is handled.
            break
        }
    }

    private fun startRefresh() {
        // The flag is set before the first notify so that call schedules the next one.
        refreshing = true
        notifyAllDownloads()
    }

    private fun stopRefresh() {
        refreshing = false
        // A notify already running still finishes, but with the flag cleared it does not post
        // again.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * One handler per prepareDownload call. init checks the foreground-service permission and
     * calls prepare. onPrepared either starts the download directly or runs a LicenseFetchTask
     * whose result arrives in onLicenseFetched or onLicenseError. FileDownloader reports each
     * finished poster or caption through onFileDownloaded.
     */
    private inner class DownloadRequestHandler(
        private val downloadHelper: DownloadHelper,
        val downloadRequest: MediaDownloadRequest,
        /** Each request keeps its own flag, so a later prepareDownload does not change an earlier one. */
        private val startImmediately: Boolean
    ) : DownloadHelper.Callback,
        FileDownloader.Listener {
        /**
         * Null until onPrepared builds it; buildDownloadMetadata dereferences it with !!, and
         * LicenseFetchTask and the analytics logger read it.
         */
        var downloadSpec: DownloadRequest? = null

        /**
         * Fetches the poster and caption files queued in startDownloadNow and reports each one
         * back to this handler.
         */
        private val licenseFetcher: FileDownloader

        /**
         * Set only for DRM content when startImmediately is true.
         */
        private var downloadTask: LicenseFetchTask? = null

        init {
            licenseFetcher = FileDownloader()

            // The run block lets return@run skip both prepare and listener registration after a
            // permission error, so such a request only produces an error notification.
            run {
                val pm = context.packageManager
                // Only apps targeting API 34 are checked. On API 34 devices the permission must be
                // granted, and on any device it must be declared in the manifest.
                if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (pm.checkPermission(
                                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                                context.getPackageName()
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            this.reportError(1007, context, "VDO_DOWNLOAD_PERMISSION_REQUIRED", R.string.download_permission_required)
                            return@run
                        }
                    }
                    try {
                        val pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                        val permissions = listOf(*pi.requestedPermissions)
                        if (!permissions.contains(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)) {
                            this.reportError(
                                1007,
                                context,
                                "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                                R.string.download_permission_required
                            )
                            return@run
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        // A missing package is only logged, and preparation continues.
                        CommonUtils.logError(TAG, e.message)
                    }
                }

                // Preparation runs asynchronously and ends in onPrepared or onPrepareError.
                downloadHelper.prepare(this)
                licenseFetcher.setListener(this)
            }
        }

        private fun buildDownloadRequest(
            helper: DownloadHelper,
            contentId: String?,
            downloadMetaData: JSONObject
        ): androidx.media3.exoplayer.offline.DownloadRequest {
            // The media id becomes the request id and the metadata JSON travels as the request's
            // UTF-8 data, which deletePosterAndCaptions later parses.
            val builder =
                helper.getDownloadRequest(contentId!!, downloadMetaData.toString().toByteArray(Charsets.UTF_8))
            // The key set id is attached only when startImmediately is true and a license was
            // fetched, so a deferred request never carries one.
            return if (startImmediately && offlineLicense != null) builder.copyWithKeySetId(offlineLicense!!.getKeySetId()) else builder
        }

        @Throws(JSONException::class)
        private fun buildDownloadSpec(downloadRequest: MediaDownloadRequest): DownloadRequest {
            // The cast throws ClassCastException when mediaInfo is not OfflineMediaInfo, and a
            // track index outside tracks throws as well.
            val mediaMeta: OfflineMediaInfo = downloadRequest.selection.mediaInfo as OfflineMediaInfo
            val selectedTrackIDs = JSONObject()
            val selectedTrackIDJsonArr = JSONArray()
            // Only keys of tracks with type 1 or 2 enter "tids". For example, track 0 of type 1
            // with key "a" and track 2 of type 3 give {"tids":["a"]}.
            for (trackIndex in downloadRequest.selection.trackIndices) {
                val trackProps = mediaMeta.tracks[trackIndex]
                when (trackProps.type) {
                    1 -> selectedTrackIDJsonArr.put(trackProps.key)
                    2 -> selectedTrackIDJsonArr.put(trackProps.key)
                }
            }
            selectedTrackIDs.put("tids", selectedTrackIDJsonArr)

            // A location "dir" and mediaId "m1" give "dir/m1".
            val downloadOutputFile = downloadRequest.downloadLocation + File.separator + mediaMeta.mediaId
            val keySetID: String? = mediaMeta.keySetId
            val specBuilder = DownloadRequest.Builder(
                mediaMeta.mediaId,
                downloadOutputFile,
                "dash",
                mediaMeta.manifestUrl,
                mediaMeta.licenseUrl,
                mediaMeta.authToken,
                mediaMeta.authData,
                keySetID,
                selectedTrackIDs.toString()
            )
            specBuilder.addPoster(0, mediaMeta.posterUrl)
            return specBuilder.build()
        }

        /**
         * Returns the first format of the helper's mapped tracks that carries DRM init data,
         * or null if there is none.
         */
        private fun findDrmFormat(helper: DownloadHelper): Format? {
            // The search goes period by period, then renderer, group and format, and the first
            // format with DRM init data in that order is returned.
            for (periodIndex in 0..<helper.periodCount) {
                val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
                for (renderIdx in 0..<mappedTrackInfo.rendererCount) {
                    val renderTrackGroupArray = mappedTrackInfo.getTrackGroups(renderIdx)
                    for (groupIdx in 0..<renderTrackGroupArray.length) {
                        val trackGroup: TrackGroup = renderTrackGroupArray.get(groupIdx)
                        for (formatIdx in 0..<trackGroup.length) {
                            val format: Format = trackGroup.getFormat(formatIdx)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        private val downloadDirectory: String
            get() {
                return DownloadManagerHolder.getDownloadDirectory(context).toString() + File.separator + "exoplayer"
            }

        private fun getCaptionPath(download: CaptionInfo): kotlin.String {
            // A caption URL ending in en.vtt maps to <download dir>/captions/en.vtt, so two
            // captions whose URLs share a last segment map to the same file.
            val captionPath: String? =
                DownloadManagerHolder.getDownloadDirectory(context)
                    .toString() + File.separator + "captions" + File.separator +
                        Uri.parse(download.getUrl()).getLastPathSegment()
            return captionPath!!
        }

        @Throws(JSONException::class)
        private fun buildDownloadMetadata(
            mediaDetails: MediaDownloadRequest, posterPath: String?,
            downloadDirectory: String?, downloadedCaptions: MutableList<*>,
            enableDrm: Boolean, scrubPath: String?,
        ): JSONObject {
            // This JSON becomes the request's data. org.json drops a key whose value is null, so a
            // null posterPath or scrubPath leaves that key out entirely.
            val downloadMetaData = JSONObject()
            val downloadSpecStr = downloadSpec!!.toJsonString()
            val downloadedCaptionsJsonArr = JSONArray()
            // Unchecked cast: every element must be a Pair of caption path and CaptionInfo.
            for (captionPathObj in downloadedCaptions as MutableList<kotlin.Pair<kotlin.String, CaptionInfo>>) {
                val caption = JSONObject()
                caption.put("caption_path", captionPathObj.first)
                caption.put("caption_info", CaptionInfo.converter.toJson(captionPathObj.second))
                downloadedCaptionsJsonArr.put(caption)
            }
            try {
                downloadMetaData.put("title", mediaDetails.selection.mediaInfo.metadata.title)
                downloadMetaData.put("displayTitle", mediaDetails.displayTitle)
                downloadMetaData.put("description", mediaDetails.selection.mediaInfo.metadata.description)
                // Integer division gives whole seconds as a string, so 125400 ms is stored as
                // "125".
                downloadMetaData.put("duration", (mediaDetails.selection.mediaInfo.durationMs / 1000).toString())
                downloadMetaData.put("displayDescription", mediaDetails.displayDescription)
                downloadMetaData.put("posterPath", posterPath)
                downloadMetaData.put("dlspec", downloadSpecStr)
                downloadMetaData.put("localStorageFolder", downloadDirectory)
                // saved_offline is the inverse of enableDrm, which startDownloadNow fills with
                // startImmediately.
                downloadMetaData.put("saved_offline", !enableDrm)
                downloadMetaData.put("scrub_path", scrubPath)
                downloadMetaData.put("captions", downloadedCaptionsJsonArr)
                // securityLevel and annotationCode are written only when a license exists and the
                // value is non-null.
                if (offlineLicense != null) {
                    val securityLvl = offlineLicense!!.getSecurityLevel()
                    if (securityLvl != null) downloadMetaData.put(
                        "securityLevel",
                        securityLvl
                    )
                    val annotationCode = offlineLicense!!.getAnnotationCode()
                    if (annotationCode != null) downloadMetaData.put(
                        "annotationCode",
                        annotationCode
                    )
                }
            } catch (jsonException: JSONException) {
                // A JSONException is logged, and the partly filled object is still returned.
                CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
            }

            return downloadMetaData
        }

        private fun notifyError(code: Int, httpStatus: Int, message: String?) {
            // The message and the HTTP status go into the JSON only when present, and httpStatus
            // counts as present only when positive.
            var downloadErrorData: String? = null
            try {
                val detailedErrorData = JSONObject()
                if (!CommonUtils.isBlank(message)) detailedErrorData.put("message", message)
                if (httpStatus > 0) detailedErrorData.put("httpStatus", httpStatus)
                if (detailedErrorData.length() > 0) downloadErrorData = detailedErrorData.toString()
            } catch (jsonException: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
            }

            val errWithMessageMap: MutableMap<Int?, ErrorMessage> =
                ErrorMessages.getInstance(context).getMessages()
            // A catalog message for the code wins over the detail JSON. For example, code 1001
            // with no catalog entry and message "Failed to start download" yields
            // {"message":"Failed to start download"}.
            val messageToDispose = if (errWithMessageMap!!.containsKey(code)) errWithMessageMap[code!!]!!
                .getMessage() else downloadErrorData

            val req = downloadRequest.selection.mediaInfo

            // The status is built here with the current time and the tracked flag rather than read
            // from the manager.
            val download: DownloadStatus = DownloadStatus.create(
                req.metadata, null, code, messageToDispose,
                0L, System.currentTimeMillis(), -1L, 0L, 0, null,
                isDownloadTracked(req.mediaId)
            )
            for (listener in listeners) {
                listener.onDownloadError(downloadRequest.selection.mediaInfo.mediaId, download)
            }

            analyticsLogger.logDownloadError(context, download, "downloadError", downloadSpec, downloadRequest, downloadDirectory)
        }

        /**
         * The log shows the string found by key through PlayerUtils, while listeners receive the
         * plain string of defaultApiMessage.
         */
        private fun reportError(code: Int, context: Context, messageKey: String, defaultApiMessage: Int) {
            CommonUtils.logError(
                "VdoDownloadManager", "Error : " + code + ", " + PlayerUtils.getLocalizedString(
                    context, messageKey, defaultApiMessage
                )
            )
            notifyError(code, -1, context.resources.getString(defaultApiMessage))
        }

        /**
         * Runs on the main thread from onPostExecute; the stored license is what later gives the
         * request its key set id and the metadata its security fields.
         */
        fun onLicenseFetched(downloadHelper: DownloadHelper, license: OfflineLicense) {
            this.offlineLicense = license
            try {
                startDownloadNow(downloadHelper)
            } catch (jsonException: JSONException) {
                CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
            }
        }

        /**
         * Passes the license error's own code, HTTP status and message to the listeners.
         */
        fun onLicenseError(error: LicenseError) {
            val errorMessage = "Failed to fetch offline DRM license"
            CommonUtils.logError(TAG, errorMessage)
            notifyError(error.code, error.httpStatus, error.message)
        }

        /**
         * Null until onLicenseFetched; read by buildDownloadRequest and buildDownloadMetadata.
         */
        private var offlineLicense: OfflineLicense? = null

        // DownloadHelper.Callback implementation.
        override fun onPrepared(helper: DownloadHelper) {
            val format = findDrmFormat(helper)
            if (format == null) {
                try {
                    downloadSpec = buildDownloadSpec(downloadRequest)
                    startDownloadNow(helper)
                } catch (jsonException: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
                }
                return
            }

            if (Util.SDK_INT < 18) {
                Log.e(
                    TAG,
                    "Downloading DRM protected content is not supported on API versions below 18"
                )
                return
            }

            if (hasDrmSchemeData(format.drmInitData)) {
                try {
                    // If this fails, downloadSpec stays null, and the !! below throws a
                    // NullPointerException that the second catch reports as error 1005.
                    downloadSpec = buildDownloadSpec(downloadRequest)
                } catch (jsonException: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
                }

                val request: LicenseRequest
                try {
                    request = LicenseRequestBuilder(
                        downloadSpec!!,
                        downloadRequest.selection.mediaInfo.mediaId
                    )
                        .build()
                } catch (jsonException: JSONException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
                    notifyError(
                        1005,
                        -1,
                        "Invalid spec: " + jsonException.javaClass.getSimpleName()
                    )
                    return
                } catch (exception: NullPointerException) {
                    CommonUtils.logError(TAG, Log.getStackTraceString(exception))
                    notifyError(
                        1005,
                        -1,
                        "Invalid spec: " + exception.javaClass.getSimpleName()
                    )
                    return
                }
                // With startImmediately false, the download starts without a license, and its
                // request carries no key set id.
                if (startImmediately) {
                    downloadTask = LicenseFetchTask(
                        context, request, this,
                        helper
                    )
                    downloadTask!!.execute()
                } else {
                    try {
                        startDownloadNow(helper)
                    } catch (jsonException: JSONException) {
                        CommonUtils.logError(TAG, Log.getStackTraceString(jsonException))
                    }
                }
            } else {
                Log.e(
                    TAG,
                    "Downloading content where DRM scheme data is not located in the manifest is not supported"
                )
            }
        }

        /**
         * Null data gives false; otherwise true as soon as any scheme entry carries a payload.
         */
        private fun hasDrmSchemeData(data: DrmInitData?): Boolean {
            if (data == null) return false

            for (i in 0..<data.schemeDataCount) {
                val schemeData = data.get(i)
                if (schemeData.hasData()) {
                    return true
                }
            }
            return false
        }

        private fun getScrubPath(scrubUri: String): String {
            // Same layout as caption paths, under the scrubs subfolder.
            val scrubPath: String? =
                DownloadManagerHolder.getDownloadDirectory(context)
                    .toString() + File.separator + "scrubs" + File.separator +
                        Uri.parse(scrubUri).getLastPathSegment()
            return scrubPath!!
        }

        private fun getPosterPath(mediaDetails: MediaDownloadRequest): String? {
            // Returns null when there is no poster URL, which startDownloadNow reads as no poster
            // to fetch.
            val mediaMeta: OfflineMediaInfo = mediaDetails.selection.mediaInfo as OfflineMediaInfo
            var posterPath: String? = null
            if (mediaMeta.posterUrl != null) {
                posterPath = DownloadManagerHolder.getDownloadDirectory(context)
                    .toString() + File.separator + "posters" + File.separator +
                        Uri.parse(mediaMeta.posterUrl).getLastPathSegment()
                // a name that leads out of the posters folder is not written
                if (!DownloadManagerHolder.isInFolder(context, "posters", posterPath)) posterPath = null
            }
            return posterPath
        }

        @Throws(JSONException::class)
        private fun startDownloadNow(downloadHelper: DownloadHelper) {
            val mediaDetails = downloadRequest
            // Despite its type, this value is the media id string, and it is used as the request
            // id and for file downloads.
            val mediaMeta: kotlin.String = mediaDetails.selection.mediaInfo.mediaId
            val mediaInfo = mediaDetails.selection.mediaInfo as OfflineMediaInfo

            val posterPath = getPosterPath(mediaDetails)
            val downloadDirectory: kotlin.String = this.downloadDirectory
            // Null or empty scrub URLs give no scrub path; the path is only recorded in metadata,
            // and nothing here fetches it.
            val scrubPath = if (mediaInfo.scrubUrl != null && !mediaInfo.scrubUrl.isEmpty())
                getScrubPath(mediaInfo.scrubUrl)
            else
                null

            val tmpDownloadedCaptions =
                java.util.ArrayList<kotlin.Pair<kotlin.String, CaptionInfo>>()
            for (downloadedCaption in mediaInfo.captions) {
                val downloadedCaptionPath = getCaptionPath(downloadedCaption)
                tmpDownloadedCaptions.add(Pair(downloadedCaptionPath, downloadedCaption))
            }

            val downloadMetaData = buildDownloadMetadata(
                mediaDetails, posterPath,
                downloadDirectory, tmpDownloadedCaptions, startImmediately,
                scrubPath
            )

            // Without periods there are no tracks to select, so the whole stream is requested, and
            // poster and captions are not queued.
            if (downloadHelper.periodCount == 0) {
                CommonUtils.logInfo(TAG, "No periods found. Downloading entire stream.")
                sendDownloadRequest(
                    downloadHelper, mediaMeta, downloadMetaData
                )
                return
            }

            selectTracks(downloadHelper)

            sendDownloadRequest(
                downloadHelper, mediaMeta, downloadMetaData
            )
            // The poster is queued only after the download request was sent, and only when its
            // path lies inside the posters folder.
            if (mediaInfo.posterUrl != null && posterPath != null && !posterPath.isEmpty()) licenseFetcher.download(
                mediaInfo.posterUrl,
                posterPath,
                mediaMeta
            )

            for (downloadedCaption in tmpDownloadedCaptions) licenseFetcher.download(
                downloadedCaption.second.getUrl(),
                downloadedCaption.first, mediaMeta
            )
        }

        private fun sendDownloadRequest(
            downloadHelper: DownloadHelper,
            mediaMeta: String?, downloadMetaData: JSONObject
        ) {
            // The request id equals the media id, which onFileDownloaded later matches against the
            // cache.
            val request = buildDownloadRequest(downloadHelper, mediaMeta, downloadMetaData)
            // start the service immediately with the given request
            try {
                DownloadService.sendAddDownload(
                    context, VdoDownloadService::class.java,
                    request, this@DownloadTracker.isServiceForeground()
                )
                // The helper is released after a successful send; when sending throws, the error
                // goes to ErrorReporter instead.
                downloadHelper.release()
            } catch (e: Exception) {
                ErrorReporter.getInstance(context).reportException(e, null, true)
            }
        }

        /**
         * Works on period 0 only. Each selected track's key is parsed into a group index and a
         * track index, which add an override on a fresh copy of the base parameters.
         */
        private fun selectTracks(downloadHelper: DownloadHelper) {
            // select tracks based on the downloadRequest
            downloadHelper.clearTrackSelections(0)
            val parameters: DefaultTrackSelector.Parameters = trackSelectorParameters
            val internalBuilder = parameters.buildUpon()

            val existingTrackGroups: Tracks = downloadHelper.getTracks(0)
            val existingTrackGroupsArr = existingTrackGroups.groups

            for (trackIndex in downloadRequest.selection.trackIndices) {
                val trackProps: TrackInfo = downloadRequest.selection.mediaInfo.tracks[trackIndex]
                val groupIndex = CommonUtils.parseGroupIndex(trackProps.key)
                val trackIndexInGroup = CommonUtils.parseTrackIndex(trackProps.key)

                // A negative index returns before addTrackSelection, so period 0 keeps only the
                // cleared selection and none of the collected overrides apply.
                if (groupIndex < 0 || trackIndexInGroup < 0) {
                    CommonUtils.logError(
                        TAG, String.format(
                            Locale.US, "bad index + [%d, %d]",
                            groupIndex, trackIndexInGroup
                        )
                    )
                    return
                }

                val existingTrackGroupArr = existingTrackGroupsArr[groupIndex]
                when (trackProps.type) {
                    // addOverride replaces any override for the same group, so two selected tracks
                    // from one group leave only the later one.
                    3, 2, 1 -> internalBuilder.addOverride(
                        TrackSelectionOverride(existingTrackGroupArr.mediaTrackGroup, trackIndexInGroup)
                    )
                }
            }

            downloadHelper.addTrackSelection(0, internalBuilder.build())
        }

        private fun isDownloadTracked(id: String): Boolean {
            // True when any cached download with this media id is removable; the call also fires
            // onDownloadsListed on every listener.
            val downloadStatusList: MutableList<DownloadStatus> =
                getDownloadStatusesFiltered(arrayOf(id), null, true)
            return !downloadStatusList.isEmpty()
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            var errorMsg: String? = "Failed to start download"
            // Live content errors get their own message, but both cases use code 1001.
            if (e is DownloadHelper.LiveContentUnsupportedException) {
                errorMsg = "Downloading live content unsupported"
            }
            // The helper is not released on this path.
            CommonUtils.logError(TAG, errorMsg)
            notifyError(1001, -1, errorMsg)
        }

        override fun onFileDownloaded(contentId: String) {
            // Find the download of this media and inform listeners
            var download: Download? = null
            // Matches by request id, which for requests built here is the media id passed to the
            // file download.
            for (entry in downloads.entries) {
                if (entry.value.request.id == contentId) {
                    download = entry.value
                    break
                }
            }
            if (download != null) {
                // Re-announces the download's current state so listeners can pick up the new file;
                // an uncached download produces nothing.
                val state: DownloadStatus = DownloadStatus.fromDownload(download)
                for (listener in listeners) {
                    listener.onDownloadChanged(state, null)
                }

                analyticsLogger.logDownloadEvent(context, download, "downloadChanged", null)
            }
        }
    }

    /**
     * The fetch runs on AsyncTask's background thread. The callbacks only store the result, and
     * onPostExecute forwards it on the main thread: an error first, otherwise a license with a
     * non-null key set id. A result that is neither produces no notification. The context is held
     * through a WeakReference.
     */
    private class LicenseFetchTask(
        context: Context,
        private val spec: LicenseRequest,
        private val listener: DownloadRequestHandler,
        private val manager: DownloadHelper
    ) :
        AsyncTask<Void?, Void?, Void?>(), LicenseFetcher.Callback {
        private val contextRef: WeakReference<Context>
        /**
         * Written by the fetcher callbacks and read only in onPostExecute.
         */
        private var license: OfflineLicense? = null
        private var licenseError: LicenseError? = null

        init {
            this.contextRef = WeakReference<Context>(context)
        }

        override fun onError(error: LicenseError) {
            licenseError = error
        }

        override fun onSuccess(license: OfflineLicense) {
            this.license = license
        }

        private fun finishFetch() {
            if (licenseError != null) {
                listener.onLicenseError(licenseError!!)
                return
            } else if (license != null && license!!.getKeySetId() != null) {
                listener.onLicenseFetched(manager, license!!)
            }
            contextRef.clear()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // The result is read in onPostExecute, so only callbacks delivered before fetch
            // returns reach the handler. contextRef.get() may be null if the context was
            // collected.
            LicenseFetcher(contextRef.get(), listener.downloadSpec, spec, this).fetch()

            return null
        }

        override fun onPostExecute(nullObj: Void?) {
            finishFetch()
        }
    }

    companion object {
        private const val TAG = "DownloadTracker"

        /**
         * Returns a pair of whether VdoDownloadService is running and whether it runs in the
         * foreground, for example (true, false) for a running background service; when the service
         * is not listed, the result is (false, false).
         */
        private fun getServiceState(context: Context): kotlin.Pair<Boolean, Boolean> {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (VdoDownloadService::class.java.getName() == service.service.className) {
                    if (service.foreground) {
                        return kotlin.Pair<Boolean, Boolean>(true, true)
                    }
                    return kotlin.Pair<Boolean, Boolean>(true, false)
                }
            }
            return kotlin.Pair<Boolean, Boolean>(false, false)
        }
    }
}
