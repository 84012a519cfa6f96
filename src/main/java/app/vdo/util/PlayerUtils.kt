/*
 * Holds stateless player helpers. Player init params are turned into Base64 parcels for MediaItem
 * extras and back. Chapter lists are clipped to a time range, decoder and cast support are
 * checked, and durations, sizes and track labels are formatted. Bottom-sheet, settings and
 * feedback UI are built with text from getLocalizedString. Feedback goes from showFeedbackDialog,
 * where the picker listener stores the chosen index in a shared IntRef, to onSubmitFeedback,
 * buildReport and postReportAsync, which runs handleReportMessage, postReport and readResponse on
 * a fresh HandlerThread.
 */
package app.vdo.util

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Parcel
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import app.player.R
import app.player.feedback.FeedbackReasons
import y6.MediaSource
import app.player.model.SeekOption
import v6.Track
import app.player.report.ReportAuth
import app.player.report.ReportFeedback
import app.player.report.ReportPayload

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.Locale

import org.json.JSONObject

object PlayerUtils {
    /**
     * Reverses encodeInitParams, so the input must come from a parcel written with
     * writeParcelable; Base64 flag 0 is DEFAULT. The parcel is recycled before returning and is
     * not touched after that.
     */
    @JvmStatic
    fun decodeInitParams(vdoInitParamsBase64: String): MediaSource? {
        val parcelBytes = Base64.decode(vdoInitParamsBase64, 0)
        val parcel = Parcel.obtain()
        parcel.unmarshall(parcelBytes, 0, parcelBytes.size)
        // unmarshall leaves the read position at the end of the data, so without this reset
        // readParcelable would find nothing to read.
        parcel.setDataPosition(0) // reset the position to beginning of the list
        val vdoInitParams =
            parcel.readParcelable<MediaSource>(MediaSource::class.java.classLoader)
        parcel.recycle()
        return vdoInitParams
    }

    /**
     * Only the language part of the locale is returned, with no country. On API 24 and up the
     * first entry of the configuration's locale list is used, and below that the process default.
     */
    @JvmStatic
    fun getLanguageCode(context: Context): String {
        val configuration = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Locale.getDefault()!!
        } else {
            configuration.locales[0]!!
        }
        return locale.language
    }

    /**
     * Writes through writeParcelable with flags 0 and Base64-encodes the marshalled bytes, which
     * is the form decodeInitParams and getInitParams expect.
     */
    @JvmStatic
    fun encodeInitParams(vdoInitParams: MediaSource): String {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(vdoInitParams, 0)
        val parcelBytes = parcel.marshall()
        parcel.recycle()
        return Base64.encodeToString(parcelBytes, 0)
    }

    /**
     * Returns null when the item's metadata has no extras or no "vdoInitParams" string; otherwise
     * the stored value is decoded.
     */
    @JvmStatic
    fun getInitParams(mediaItem: MediaItem): MediaSource? {
        val metadata = mediaItem.mediaMetadata
        val extras = metadata.extras
        val vdoInitParams = extras?.getString("vdoInitParams")
        return if (vdoInitParams != null) {
            decodeInitParams(vdoInitParams)
        } else {
            null
        }
    }

    /**
     * Keeps only the options whose time, in ms, falls inside the range given in µs, and shifts
     * them so the range start becomes 0. Example: times 0, 30, 90 s and a range of 40–120 s keep
     * only the 90 s entry. Because it lies after the range start, the 30 s label is first added at
     * "0", followed by the 90 s label at "50000". Null or empty input gives an empty list.
     */
    @JvmStatic
    fun clipTracksToRange(
        rangeStartUs: Long,
        rangeEndUs: Long,
        actualTracks: ArrayList<SeekOption>?
    ): ArrayList<SeekOption> {
        val tracks = ArrayList<SeekOption>()
        if (actualTracks != null && actualTracks.isNotEmpty()) {
            val filteredIndexes = actualTracks.indices.filter {
                val positionUs = actualTracks[it].time.toLong() * 1000
                positionUs in rangeStartUs..rangeEndUs
            }
            var foundFirstStart = false
            for (index in filteredIndexes) {
                val positionUs = actualTracks[index].time.toLong() * 1000
                // Only the first kept entry can trigger this. It must have an earlier neighbour,
                // the range must not start at 0, and the entry must lie strictly after the start,
                // so the chapter already playing at the range start gets a "0" entry.
                if (!foundFirstStart && index > 0 && rangeStartUs > 0 && positionUs > rangeStartUs) {
                    // The start as the 1st chapter right before the start time (must be starting before 0)
                    tracks.add(SeekOption(actualTracks[index - 1].label, "0"))
                }
                // a first chapter that starts right at the range start takes "0" itself
                foundFirstStart = true
                // Add the chapter representing the clipped one
                val clippedPositionUs = positionUs - rangeStartUs
                val clippedPositionMs = clippedPositionUs / 1000
                tracks.add(SeekOption(actualTracks[index].label, "" + clippedPositionMs))
            }
        }
        return tracks
    }

    /**
     * Asks MediaCodecUtil for secure, non-tunneling decoders of the sample MIME type. A landscape
     * or square format needs a decoder that accepts both the format and its size and rate. A
     * portrait format only needs an accepting decoder and a screen at least as large. No decoders
     * at all, or any thrown exception, including a null MIME type hitting the !!, counts as
     * supported.
     */
    fun isFormatSupported(context: Context, format: Format): Boolean {
        return try {
            val decoderInfos: List<MediaCodecInfo> = MediaCodecUtil.getDecoderInfos(
                format.sampleMimeType!!,
                true,
                false
            )
            if (decoderInfos.isEmpty()) {
                return true
            }
            for (decoderInfo in decoderInfos) {
                if (!(decoderInfo.isFormatSupported(format))) {
                    continue
                }
                val width = format.width
                val height = format.height
                val frameRate = format.frameRate.toDouble()
                // Normal format (width > height), use (width, height)
                if (width >= height && decoderInfo.isVideoSizeAndRateSupportedV21(
                        width,
                        height,
                        frameRate
                    )
                ) {
                    return true
                }
                // Special format (height > width), check against the screen size
                if (height > width) {
                    if (isScreenAtLeast(context, width, height)) {
                        return true
                    }
                }
            }

            false
        } catch (e: Exception) {
            // treated as supported when the decoders cannot be queried
            true
        }
    }

    /**
     * Compares against the default display's current pixel metrics, so the outcome can change with
     * the device's orientation.
     */
    private fun isScreenAtLeast(context: Context, w: Int, h: Int): Boolean {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels >= w && displayMetrics.heightPixels >= h
    }

    enum class SecurityLevel {
        L1, L3, NOT_SET
    }


    /**
     * Shows the sheet right away and returns it so the caller can dismiss it later. The title is
     * localized, and the close button and the show listener are wired before show() is called.
     */
    fun showSecureVideoInfo(context: Context): Dialog {
        val bottomSheetDialog = BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_layout)

        val closeImageButton = bottomSheetDialog.findViewById<ImageView>(R.id.btnClose)
        val version = bottomSheetDialog.findViewById<AppCompatTextView>(R.id.version)
        val textTitle = bottomSheetDialog.findViewById<AppCompatTextView>(R.id.title)
        textTitle?.text = getLocalizedString(context, "SECURE_VIDEO_STREAMING", R.string.secure_video_streaming)
        closeImageButton?.setOnClickListener { v -> dismissSheet(bottomSheetDialog, v) }
        version?.text = "1.28.6"
        bottomSheetDialog.setOnShowListener{ di -> expandBottomSheet(bottomSheetDialog, di)}

        bottomSheetDialog.show()
        return bottomSheetDialog
    }

    /**
     * Runs from the show listener because the material container with design_bottom_sheet exists
     * only once the dialog is shown; forcing STATE_EXPANDED opens the sheet fully.
     */
    private fun expandBottomSheet(
        bottomSheetDialog: BottomSheetDialog,
        di: DialogInterface
    ) {
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(
            com.google.android.material.R.id.design_bottom_sheet
        )
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun dismissSheet(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    /**
     * getMyMemoryState fills in the info for the calling process only, so this is true only while
     * this app's process reports foreground importance.
     */
    fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    fun isSupported(): Boolean? {
        return try {
            true
        } catch (e: Exception) {
            false
        }
    }

    // formats a duration in ms as [hh:]mm:ss
    fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs / 1000
        val hours = totalSeconds / 3600
        val remainder = totalSeconds - hours * 3600
        val minutes = remainder / 60
        val seconds = remainder - minutes * 60
        val hoursText = if (hours > 0) "" + (if (hours < 10) "0$hours:" else "$hours:") else ""
        val time = hoursText + if (minutes > 0) {
            if (minutes < 10) "0$minutes:" else "$minutes:"
        } else {
            "00:"
        }
        return if (seconds < 10) time + "0" + seconds else time + seconds
    }

    /**
     * The size is worked out as bitrate × whole seconds / 8 in Long arithmetic. Example: 2,000,000
     * over 60,000 ms gives 15,000,000 bytes, about 14.3 MB, shown as "14 MB". Durations under one
     * second give "-", sizes under 1 MB show "1 MB", and sizes from 1000 MB up are shown in GB
     * with one decimal.
     */
    fun formatDataSize(bitrate: Int, duration: Long): String {
        val seconds = duration / 1000
        val sizeInBytes = bitrate * seconds / 8

        if (sizeInBytes == 0L) return "-"

        val sizeInMB = sizeInBytes / (1024.0f * 1024.0f) // Convert bytes to MB

        return when {
            sizeInMB < 1 -> "%1\$d MB".format(1) // Show minimum 1 MB if size is less than 1 MB
            sizeInMB < 1000 -> "%1\$.0f MB".format(sizeInMB) // If size is less than 1000 MB, show as MB without decimals
            else -> {
                val formatter = DecimalFormat("#.#").apply {
                    roundingMode = RoundingMode.CEILING
                }
                "%1\$.1f GB".format((sizeInMB / 1024).toDouble()) // Convert to GB and show with 1 decimal place
            }
        }
    }


    /**
     * Throws on an empty array. On a tie the earlier index wins because only a strictly smaller
     * difference replaces it. Example: [0.5, 1.0, 1.5] with value 1.25 returns 1.
     */
    @JvmStatic
    fun findClosestIndex(refArray: FloatArray, value: Float): Int {
        var closestIndex = 0
        var smallestDifference = Math.abs(refArray[0] - value)

        for (i in 1 until refArray.size) {
            val difference = Math.abs(refArray[i] - value)
            if (difference < smallestDifference) {
                smallestDifference = difference
                closestIndex = i
            }
        }

        return closestIndex
    }

    /**
     * A non-empty label is returned as is. Otherwise the label is (bitrate + rtA) / 1024 as kbps,
     * and for a non-zero duration the formatDataSize estimate for the same sum follows a bullet.
     * Example: 1,000,000 + 24,000 gives "1000kbps".
     */
    @JvmStatic
    fun formatTrackLabel(track: Track, rtA: Int, duration: Long): String = if (track.label.isNullOrEmpty()) {
        if (duration == 0L) {
            "%s".format(((track.bitrate + rtA) / 1024).toString() + "kbps")
        } else {
            "%s  \u2022  %s".format(((track.bitrate + rtA) / 1024).toString() + "kbps", formatDataSize(track.bitrate + rtA, duration))
        }
    } else {
        track.label!!
    }

    /**
     * Null when no toolkit is detected; otherwise it holds the name, version name and version code
     * read from that toolkit's build config.
     */
    fun getToolkitInfoJson(): JSONObject? = detectToolkit()?.let {
        JSONObject()
            .put("name", it.toolkit.toolkitName)
            .put("version", it.versionName)
            .put("versionCode", it.versionCode)
    }

    /**
     * The frame that called getStackTrace is skipped with drop(1), and only the next 14 frames are
     * searched. The match is on a substring, so a name that contains methodName also counts.
     */
    fun isCalledFrom(methodName: String): Boolean {
        return Thread.currentThread().stackTrace /* variable length */
            .take(15)
            .drop(1)
            .map { stackTraceElement ->
                stackTraceElement.methodName
            }.any {
                it.contains(methodName)
            }
    }

    /**
     * React Native is tried first and Flutter only if that throws. Any failure, such as a missing
     * class, a missing field or the wrong field type, falls through to null.
     */
    private fun detectToolkit(): ToolkitInfo? {
        try {
            return readToolkitInfo(ToolkitInfo.Toolkit.REACT_NATIVE)
        } catch (rne: Exception) {
            // maybe flutter?
            try {
                return readToolkitInfo(ToolkitInfo.Toolkit.FLUTTER)
            } catch (fe: Exception) {
                // do nothing
            }
        }

        return null
    }

    /**
     * Both fields are static, so get(null) reads them without an instance, and the casts throw if
     * the field types are not String and Int.
     */
    private fun readToolkitInfo(toolkit: ToolkitInfo.Toolkit): ToolkitInfo {
        val buildConfig = Class.forName(toolkit.buildConfigClassName)
        val versionNameField = buildConfig.getField("VDO_VERSION_NAME")
        val versionCodeField = buildConfig.getField("VDO_VERSION_CODE")
        // should end up in the catch clause if either of the fields don't exist
        val versionNameValue = versionNameField.get(null) as String
        val versionCodeValue = versionCodeField.get(null) as Int
        return ToolkitInfo(toolkit, versionNameValue, versionCodeValue)
    }

    /**
     * The test is whether the argument is a substring of each literal, in this order, so "caption"
     * matches "captions" before "captionSearch" is reached. Unmatched names give 0.
     */
    fun getSettingIcon(settingName: String) = if("captions".contains(settingName)) {
        R.drawable.icon_captions_160
    } else if("aboutPlayer".contains(settingName)) {
        R.drawable.icon_help_160
    } else if("speed".contains(settingName)) {
        R.drawable.icon_speed_160
    } else if("quality".contains(settingName)) {
        R.drawable.icon_quality_160
    } else if("chapters".contains(settingName)) {
        R.drawable.icon_chapters_160
    } else if("clearOfflineVideos".contains(settingName)) {
        R.drawable.icon_delete_icon_160
    } else if("feedback".contains(settingName)) {
        R.drawable.icon_feedback_160
    } else if("captionSearch".contains(settingName)) {
        R.drawable.icon_search_160
    } else if("saveOffline".contains(settingName)) {
        R.drawable.icon_save_offline_160
    } else {
        0
    }

    /**
     * Uses the same substring order as getSettingIcon and falls back to the "NOTHING" text for
     * names that match nothing.
     */
    fun getSettingTitle(context: Context, settingName: String) = if("captions".contains(settingName)) {
        getLocalizedString(context, "CAPTIONS", R.string.captions)
    } else if("aboutPlayer".contains(settingName)) {
        getLocalizedString(context, "ABOUT_PLAYER", R.string.about_player)
    } else if("speed".contains(settingName)) {
        getLocalizedString(context, "SPEED", R.string.speed)
    } else if("quality".contains(settingName)) {
        getLocalizedString(context, "VIDEO_QUALITY", R.string.video_quality)
    } else if("chapters".contains(settingName)) {
        getLocalizedString(context, "CHAPTERS", R.string.chapters)
    } else if("clearOfflineVideos".contains(settingName)) {
        getLocalizedString(context, "CLEAR_OFFLINE_VIDEOS", R.string.clear_offline_videos)
    } else if("feedback".contains(settingName)) {
        getLocalizedString(context, "FEEDBACK", R.string.feedback)
    } else if("captionSearch".contains(settingName)) {
        getLocalizedString(context, "CAPTION_SEARCH", R.string.caption_search)
    } else if("saveOffline".contains(settingName)) {
        getLocalizedString(context, "SAVE_OFFLINE", R.string.save_offline)
    } else {
        getLocalizedString(context, "NOTHING", R.string.nothing)
    }

    /**
     * Reads the text as whole seconds and drops the hours, so "3725" becomes "02:05". Null or
     * non-numeric text gives "00:00".
     */
    fun formatMinutesSeconds(text: String?): String {
        return try {
            val ts = Integer.parseInt(text)
            val seconds = ts % 60
            val minutes = ts / 60 % 60
            String.format("%02d:%02d", minutes, seconds)
        } catch (e: Exception) {
            "00:00"
        }
    }

    /**
     * BigDecimal(double) takes the exact binary value, so 2.675, which is stored just below that
     * value, rounds to 2.67 despite HALF_UP.
     */
    fun roundToTwoDecimals(value: Double): Double {
        val bd = BigDecimal(value).setScale(2, RoundingMode.HALF_UP)
        return bd.toDouble()
    }

    // debounces a function taking a single parameter by given duration (ms)
    fun <T> debounce(
        duration: Long,
        coroutineScope: CoroutineScope,
        destinationFunction: (T) -> Unit
    ): (T) -> Unit {
        var job: Job? = null
        var state: T? = null
        return { param: T ->
            state = param
            val currentJob = job
            if (currentJob == null || currentJob.isCompleted) {
                job = coroutineScope.launch {
                    delay(duration)
                    @Suppress("UNCHECKED_CAST")
                    destinationFunction(state as T)
                }
            }
        }
    }

    /**
     * A null path is ignored without logging. A missing file or a failed delete is only logged,
     * never thrown.
     */
    @JvmStatic
    fun deleteFile(path: String?) {
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                val deleted = file.delete()
                if (!deleted) {
                    Log.e("Utils", "Failed to delete file: $path")
                }
            } else {
                Log.e("Utils", "File does not exist: $path")
            }
        }
    }

    /**
     * Needs a non-TV UI mode and Play services reporting SUCCESS. Even then, a CastContext that
     * cannot be obtained gives false.
     */
    fun isCastAvailable(context: Context): Boolean {
        val available = isNotTelevision(context) &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        return try {
            CastContext.getSharedInstance(context)
            available
        } catch (e: Exception) {
            // disable cast when its context cannot be obtained
            false
        }
    }

    private fun isNotTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * The margins are 50 raw pixels and the picker is 400 pixels tall. The returned dialog is
     * already showing. The two buttons hand the dialog back to onSubmitFeedback or
     * onDismissFeedback, which dismiss it.
     */
    fun showFeedbackDialog(context: Context, mOtp: String, mPlaybackInfo: String): Dialog {
        // Shared with the picker listener and read at submit. It starts at 0, which matches the
        // picker's initial value, so submitting without scrolling reports the first reason.
        val position = Ref.IntRef()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val inputParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        inputParams.setMargins(50, 0, 50, 0)
        val pickerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400)
        pickerParams.setMargins(50, 0, 50, 0)
        val picker = NumberPicker(context)
        picker.layoutParams = pickerParams
        picker.maxValue = FeedbackReasons.ids.size - 1
        picker.minValue = 0
        picker.displayedValues = FeedbackReasons.ids.map { context.getString(it) }.toTypedArray()
        picker.wrapSelectorWheel = true
        picker.setOnValueChangedListener { p0, oldVal, newVal ->
            onPickerValueChanged(position, p0, oldVal, newVal)
        }
        val input = EditText(context)
        input.layoutParams = inputParams
        input.setBackgroundResource(R.drawable.edit_text_background)
        input.textSize = 16.0f
        input.hint = getLocalizedString(context, "ENTER_YOUR_FEEDBACK", R.string.enter_your_feedback)
        input.maxLines = 2
        layout.addView(picker)
        layout.addView(input)
        return AlertDialog.Builder(context)
            .setPositiveButton(getLocalizedString(context, "SUBMIT", R.string.submit)) { dialog, which ->
                onSubmitFeedback(context, position, input, mOtp, mPlaybackInfo, dialog, which)
            }
            .setNegativeButton(getLocalizedString(context, "DISCARD", R.string.discard)) { dialog, which ->
                onDismissFeedback(dialog, which)
            }
            .setView(layout)
            .setTitle(getLocalizedString(context, "FEEDBACK_ABOUT_PLAYER", R.string.feedback_about_player))
            .setIcon(R.drawable.feedback_dialog_icon)
            .show()
    }

    /**
     * The resource string is always resolved first and passed to Localizer, so the resource id
     * must exist even when the key has a custom translation.
     */
    fun getLocalizedString(context: Context, key: String?, @StringRes defaultResId: Int): String {
        val defaultString = context.getString(defaultResId)

        // use custom localization ensuring given key, if present, takes precedence and default string as fallback
        return Localizer.getInstance(context).localize(
            key,
            defaultString
        )
    }

    /**
     * A status beginning with "2" is read from the input stream and anything else from the error
     * stream. Lines are joined with no separators between them.
     */
    private fun readResponse(con: HttpURLConnection): String {
        val responseString = StringBuilder()
        val stream = if (con.responseCode.toString().startsWith("2")) {
            BufferedInputStream(con.inputStream)
        } else {
            BufferedInputStream(con.errorStream)
        }
        val reader = BufferedReader(InputStreamReader(stream))
        var inputLine: String?
        while (reader.readLine().also { inputLine = it } != null) {
            responseString.append(inputLine)
        }
        stream.close()
        return responseString.toString()
    }

    /**
     * The message is queued before quitSafely is called. quitSafely still delivers messages
     * already due, so the report is posted before the looper stops.
     */
    private fun postReportAsync(jsonString: String) {
        val handlerThread = HandlerThread("DefaultRH:NetworkThread").apply {
            start()
        }
        Handler(handlerThread.looper) { msg: Message ->
            return@Handler handleReportMessage(jsonString, msg)
        }.sendEmptyMessage(0)
        // the thread ends once the report it was started for has been posted
        handlerThread.quitSafely()
    }

    /**
     * The body is sent as JSON over POST. The reply, or the IOException raised while reading it,
     * is only logged.
     */
    private fun postReport(jsonString: String): Boolean {
        val url = URL("https://www.video-service.example/api/playback/report")
        val con = url.openConnection() as HttpURLConnection
        con.setDoOutput(true)
        con.setRequestMethod("POST")
        con.setRequestProperty("Content-Type", "application/json")
        val os = OutputStreamWriter(con.getOutputStream())
        os.write(jsonString)
        os.flush()
        os.close()
        con.connect()
        var responseString = con.responseCode.toString()
        responseString += con.responseMessage
        try {
            responseString = readResponse(con)
            Log.e("Utils", "Response $responseString")
        } catch (ice: IOException) {
            Log.e("Utils", "Response $ice")
        }
        return true
    }

    /**
     * The posted text is whatever ReportPayload.toString() returns. The auth and payload both
     * carry mInfo.
     */
    private fun buildReport(text: String, feedback: String, mOtp: String, mInfo: String): String {
        val report = ReportFeedback(label = text, feedback = feedback)
        val reportAuth = ReportAuth(mOtp, mInfo)
        val reportPayload = ReportPayload(
            playbackInfo = mInfo,
            auth = reportAuth,
            feedback = report
        )
        return reportPayload.toString()
    }

    private fun onSubmitFeedback(
        context: Context,
        position: Ref.IntRef,
        input: EditText,
        mOtp: String,
        mInfo: String,
        dialog: DialogInterface,
        which: Int
    ) {
        // The picker index stored in position is mapped back to the reason's string resource, so
        // the picker values and this lookup must use the same FeedbackReasons.ids order.
        val reason = context.getString(FeedbackReasons.ids[position.element])

        // post feedback async
        postReportAsync(buildReport(reason, input.text.toString(), mOtp, mInfo))

        dialog.dismiss()
    }

    private fun onDismissFeedback(dialog: DialogInterface, which: Int) {
        // on click at DISCARD
        dialog.dismiss()
    }

    /**
     * Keeps only the newest value, which is the one onSubmitFeedback reads.
     */
    private fun onPickerValueChanged(position: Ref.IntRef, p0: NumberPicker?, oldVal: Int, newVal: Int) {
        position.element = newVal
    }

    private fun handleReportMessage(jsonString: String, msg: Message): Boolean {
        return try {
            postReport(jsonString)
        } catch (e: IOException) {
            // a report that can't be sent is only logged, as a failed read of its reply is
            Log.e("Utils", "Report not sent: $e")
            false
        }
    }

    /**
     * Each toolkit pairs the name reported in the JSON with the build-config class that
     * readToolkitInfo loads by reflection.
     */
    private class ToolkitInfo(val toolkit: Toolkit, val versionName: String, val versionCode: Int) {
        enum class Toolkit(val  toolkitName: String, val buildConfigClassName: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig")
        }
    }
}
