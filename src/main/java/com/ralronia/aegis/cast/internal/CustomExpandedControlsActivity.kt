/*
 * Hosts the expanded Cast controller screen: it reads player settings from the current media
 * item's custom data and uses them to decide which controls are bound to the Cast UI media
 * controller and which are hidden. onCreate parses the "meta" JSON into playback data and caption
 * tracks, then wires the seek bar, time labels, skip buttons, caption controls, seek options and
 * speed picker. The speed lists built by setupSpeeds are shared with speedListener, which applies
 * choices made in the options bottom sheet to the remote media client. onResume fetches the shared
 * CastContext asynchronously and stores its session manager, which the volume dialog needs.
 */
package com.ralronia.aegis.cast.internal

import A6.CaptionTrackSelection as Caption
import A6.CaptionListener
import A6.CaptionListener.CaptionError
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity as BaseExpandedControlsActivity
import volume.VolumeSeekListener
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as StringRes
import search.CaptionSearcher
import app.media.ItemCallback
import app.vdo.util.PlayerUtils
import databinding.ActivityCastBinding
import com.ralronia.aegis.ui.view.internal.CaptionAdapter
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheetFragment
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import d6.MediaMetadataParser
import com.google.android.gms.cast.MediaSeekOptions as SeekOptions
import v6.OfflineSource as MediaTrack
import v6.PlaybackData
import app.player.model.SeekOption
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomExpandedControlsActivity : BaseExpandedControlsActivity() {
    lateinit var binding: ActivityCastBinding
    /**
     * Index into both speeds and speedLabels for the rate shown in speedText; onCreate recomputes
     * it as the entry closest to 1.0.
     */
    private var selectedSpeedIndex: Int? = 1
    /**
     * Parallel lists: speedLabels[i] is the display text for speeds[i], so they are always filled
     * together and in the same order.
     */
    private var speeds: ArrayList<Float>? = null
    private var speedLabels: ArrayList<String>? = null
    /**
     * Caption sources loaded by the metadata parser; caption search only reads the first entry.
     */
    var tracks: ArrayList<MediaTrack>? = null
    private var metaParser: MediaMetadataParser? = null
    private var playbackData: PlaybackData? = null
    private lateinit var castSessionManager: SessionManager
    /**
     * Returns the full window size in pixels, taken from the current window bounds on Android R
     * and later and from the default display's metrics on older versions.
     */
    private fun getScreenSize(manager: WindowManager): Point {
        val screenSize: Point
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = manager.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets
                .getInsets(WindowInsets.Type.navigationBars())
            val windowInsets =
                WindowInsetsCompat.toWindowInsetsCompat(windowMetrics.windowInsets, window.decorView.rootView)
            val cutout = windowInsets.displayCutout
            val displayCutout: Insets? = cutout?.let {
                Insets.of(
                    it.safeInsetLeft,
                    it.safeInsetTop,
                    it.safeInsetRight,
                    it.safeInsetBottom
                )
            }
            if (displayCutout != null) {
                Insets.max(insets, displayCutout)
            }
            screenSize = Point(
                manager.currentWindowMetrics.bounds.width(),
                manager.currentWindowMetrics.bounds.height()
            )
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            manager.defaultDisplay.getMetrics(displayMetrics)
            screenSize = Point()
            screenSize.x = displayMetrics.widthPixels
            screenSize.y = displayMetrics.heightPixels
        }
        return screenSize
    }

    /**
     * Converts the configured speeds to floats and builds matching labels, storing both in fields
     * and returning speeds; on null or empty input the fields are left unchanged.
     */
    private fun setupSpeeds(speedsArray: ArrayList<Double>?): ArrayList<Float>? {
        if (!speedsArray.isNullOrEmpty()) {
            speeds = ArrayList()
            speedLabels = ArrayList()
            for (i in speedsArray) {
                speeds?.add(i.toFloat())
                // Whole-number speeds are labelled without a decimal part
                if (((i * 10).toInt()).mod(10) != 0) speedLabels?.add(String.format("%sx", i.toFloat())) else speedLabels?.add(
                    String.format("%sx", i.toInt())
                )
            }
        }
        return speeds
    }

    /**
     * Shows the localized "connect with" text followed by the receiver's friendly name, or clears
     * the label when there is no session, device or name.
     */
    private fun showConnectedDevice(session: CastSession?) {
        if (session != null && session.castDevice != null) {
            if (!TextUtils.isEmpty(session.castDevice?.friendlyName)) {
                val str: String =
                    PlayerUtils.getLocalizedString(this, "CONNECT_WITH", StringRes.connect_with) + "" + (session.castDevice
                        ?.friendlyName)
                binding.deviceNameText.text = str
                // Asks the media controller to refresh its bound views from the current status
                // after the device is shown.
                getUIMediaController().onStatusUpdated()
            } else {
                binding.deviceNameText.text = ""
            }
        } else {
            binding.deviceNameText.text = ""
        }
    }

    /**
     * Requires castSessionManager to be set already by onResume's success listener, because the
     * lateinit field is read here.
     */
    private fun showVolumeDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater

        // Using null here as view root because this view is going to be passed to the builder.
        @SuppressLint("InflateParams") val view: View =
            inflater.inflate(LayoutRes.volume_seek_layout, null)
        val seekBar = view.findViewById<SeekBar>(IdRes.seekBar)
        builder.setView(view)
        val sessionManager = castSessionManager
        // VolumeSeekListener is attached as a lifecycle observer so it can follow the activity's
        // lifecycle while it drives the seek bar with the session manager.
        lifecycle.addObserver(
            VolumeSeekListener(
                this,
                sessionManager, seekBar
            )
        )
        builder.create()
        builder.setCancelable(true)
        builder.show()
    }

    /**
     * Opens a dialog in which each typed query searches the first caption track and lists the
     * matches; tapping a match seeks the receiver to that caption's start and closes the dialog.
     * Only reachable when tracks is non-empty, since onCreate hides the button otherwise.
     */
    private fun showSearchDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(LayoutRes.custom_search_layout, null, false)
        val searchView = view.findViewById<SearchView>(IdRes.search_view)
        searchView.queryHint =
            PlayerUtils.getLocalizedString(this, "TYPE_HERE", StringRes.type_here)
        val rv = view.findViewById<RecyclerView>(IdRes.captionrv)
        val errTxt = view.findViewById<AppCompatTextView>(IdRes.errText)
        builder.setView(view)
        val dialog = builder.create()
        // Keeps the soft keyboard visible whenever the dialog is shown so typing can start at
        // once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        val adapter = CaptionAdapter(
            this,
            false,
            0L,
            0L
        ) { caption ->
            caption?.let {
                val seekOptions: SeekOptions =
                    SeekOptions.Builder().setPosition(caption.startMs).build()
                // startMs is already in milliseconds, which is the unit the seek position expects.
                getUIMediaController().remoteMediaClient!!.seek(seekOptions)
                dialog.dismiss()
            }
        }
        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isNotEmpty()) {
                    // A new searcher is made on every non-empty change, so each keystroke starts
                    // its own search of the first track.
                    val captionSearcher = CaptionSearcher()
                    captionSearcher.search(tracks?.get(0), newText, object :
                        CaptionListener {
                        override fun onError(error: CaptionError?) {
                            errTxt.visibility = View.VISIBLE
                            // Each known error maps to its own message; any other value, including
                            // null, leaves the visible error line blank.
                            when (error) {
                                CaptionError.CAPTION_NOT_SELECTED -> {
                                    errTxt.text = getString(StringRes.caption_not_selected)
                                }
                                CaptionError.UNABLE_TO_PARSE_CAPTION_FILE -> {
                                    errTxt.text = getString(StringRes.unable_to_parse_caption_file)
                                }
                                CaptionError.INVALID_FILE_URL -> {
                                    errTxt.text = getString(StringRes.invalid_file_url)
                                }
                                CaptionError.NETWORK_ERROR -> {
                                    errTxt.text = getString(StringRes.network_error)
                                }
                                else -> {
                                    errTxt.text = ""
                                }
                            }
                        }

                        override fun onLoaded(captions: List<*>?) {
                            errTxt.visibility = View.GONE
                            // A successful load hides the error line and replaces the list
                            // contents with the new matches.
                            adapter.updateCaptions(captions)
                        }
                    })
                } else {
                    // Clearing the query empties the result list and hides any earlier error.
                    adapter.clear()
                    errTxt.visibility = View.GONE
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView itself; results update
                // on text change instead.
                return false
            }
        })

        dialog.setOnShowListener {
            // Copies the activity's layout direction to the dialog and search field so
            // right-to-left layouts match the main screen.
            dialog.window!!.decorView.layoutDirection = window.decorView.layoutDirection
            searchView.layoutDirection = window.decorView.layoutDirection
        }

        dialog.show()

    }

    /**
     * Receives choices from the options bottom sheet: action type 2 carries a SeekOption to jump
     * to, type 1 carries a speed value. Nothing happens while there is no remote media client.
     */
    private val speedListener: ItemCallback = object : ItemCallback {
        override fun onUpdate(item: Any?, position: Int, actionType: Int?) {
            if (getUIMediaController().remoteMediaClient != null) {
                if (actionType != null) {
                    if (actionType == 2) {
                        if (item is SeekOption) {
                            try {
                                val seekOptions: SeekOptions =
                                    SeekOptions.Builder()
                                        .setPosition(item.time.toInt() * 1000L)
                                        .build()
                                getUIMediaController().remoteMediaClient!!.seek(seekOptions)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                if (actionType != null) {
                    if (actionType == 1) {
                        if (item is Float) {
                            try {
                                // The rate sent to the receiver is taken from speeds at the tapped
                                // position.
                                speeds?.let { getUIMediaController().remoteMediaClient!!.setPlaybackRate(it[position].toDouble()) }
                                // The shown index is then recomputed as the entry closest to the
                                // chosen value, so the label comes from the same list as the rate.
                                selectedSpeedIndex =
                                    speeds?.toFloatArray()?.let {
                                        PlayerUtils.findClosestIndex(
                                            it,
                                            item
                                        )
                                    }

                                binding.speedText.text =
                                    speedLabels?.get(selectedSpeedIndex!!) + ""
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCastBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)
        // Player settings come from the "meta" string in the current item's custom data; if it
        // can't be parsed, finish() is requested but the rest of onCreate still runs with null
        // settings.
        val json = getUIMediaController().remoteMediaClient?.mediaInfo?.customData
        try {
            metaParser = MediaMetadataParser(json?.getString("meta"))
        } catch (e: Exception) {
            finish()
        }
        // With null settings, every show... check below compares null with false, so each control
        // takes its visible branch.
        playbackData = metaParser?.getPlaybackData(null, null)
        val trackList = ArrayList<MediaTrack>()
        tracks = trackList
        // Fills the list in place; tracks refers to the same list, so an empty result hides both
        // caption buttons below.
        metaParser?.loadCaptionTracks(trackList)
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(binding.titleText, MediaMetadata.KEY_TITLE)
        getUIMediaController().bindTextViewToMetadataOfCurrentItem(binding.subtitleText, MediaMetadata.KEY_SUBTITLE)
        // The image request is sized to the full screen so the album art is loaded at display
        // resolution.
        val displayMetrics: Point = getScreenSize(getSystemService(WindowManager::class.java))
        getUIMediaController().bindImageViewToImageOfCurrentItem(
            binding.albumArt,
            ImageHints(4, displayMetrics.x, displayMetrics.y),
            DrawableRes.album_art_placeholder
        )
        binding.volumeButton.setOnClickListener { showVolumeDialog() }

        if (playbackData?.config?.controls?.showSeekBar == false) {
            binding.seekBar.visibility = View.INVISIBLE
        } else {
            // The second argument is the update interval in milliseconds, so the seek bar
            // refreshes about once a second.
            getUIMediaController().bindSeekBar(binding.seekBar, 1000)
        }

        if (playbackData?.config?.controls?.showTime == false) {
            binding.durationText.visibility = View.INVISIBLE
            binding.positionText.visibility = View.INVISIBLE
        } else {
            getUIMediaController().bindTextViewToStreamPosition(binding.positionText, true)
            getUIMediaController().bindTextViewToStreamDuration(binding.durationText)
        }

        if (playbackData?.config?.controls?.showForward == false) {
            binding.forwardButton.visibility = View.INVISIBLE
        } else {
            // skipStep is in seconds, e.g. 10 skips by 10000 ms; when it is null the forward
            // button is left visible but unbound.
            playbackData?.config?.controls?.skipStep
                ?.let { getUIMediaController().bindViewToForward(binding.forwardButton, it.toInt() * 1000L) }
        }

        if (playbackData?.config?.controls?.showRewind == false) {
            binding.rewindButton.visibility = View.INVISIBLE
        } else {
            playbackData?.config?.controls?.skipStep
                ?.let { getUIMediaController().bindViewToRewind(binding.rewindButton, it.toInt() * 1000L) }
        }

        if (playbackData?.config?.controls?.showCaptionToggle == false) {
            binding.captionToggle.visibility = View.INVISIBLE
        } else {
            val auto: Drawable? = ResourcesCompat.getDrawable(
                resources, DrawableRes.ic_subs_auto_24dp, null
            )
            val off: Drawable? = ResourcesCompat.getDrawable(
                resources, DrawableRes.ic_no_subs_24dp, null
            )
            val on: Drawable? = ResourcesCompat.getDrawable(
                resources, DrawableRes.ic_no_subs_24dp, null
            )
            getUIMediaController().bindImageViewToPlayPauseToggle(
                binding.captionToggle,
                auto!!,
                off!!,
                on!!,
                null,
                false
            )
        }

        // The button is hidden when disabled or when the seek option list is empty; a null list
        // keeps it visible, but a click then opens no sheet.
        if (playbackData?.config?.controls?.showSeekOptions == false) {
            binding.seekOptionsButton.visibility = View.GONE
        } else if (playbackData?.seekOptions?.size == 0) {
            binding.seekOptionsButton.visibility = View.GONE
        } else {
            binding.seekOptionsButton.setOnClickListener {
                var speedAdapter: OptionsBottomSheetFragment? = null
                if (playbackData?.seekOptions != null) {
                    // Type 2 is the same value speedListener checks before seeking.
                    speedAdapter = OptionsBottomSheetFragment.newInstance(
                        2, "",
                        ArrayList(
                            playbackData?.seekOptions!!.toList()
                        )
                    )
                }

                speedAdapter?.setActionCallback(speedListener)
                speedAdapter?.show(supportFragmentManager, OptionsBottomSheetFragment::class.java.name)


            }
        }
        if (playbackData?.config?.controls?.showCaptionSearch == false) {
            binding.captionSearchButton.visibility = View.GONE
        } else if (tracks?.size == 0) {
            binding.captionSearchButton.visibility = View.GONE
        } else {
            binding.captionSearchButton.setOnClickListener { showSearchDialog() }
        }

        if (playbackData?.config?.controls?.showCaptionSearch == false) {
            binding.captionsButton.visibility = View.GONE
        } else if (tracks?.size == 0) {
            binding.captionsButton.visibility = View.GONE
        } else {
            getUIMediaController().bindViewToClosedCaption(binding.captionsButton)
        }

        if (playbackData?.config?.controls?.showSpeed == false) {
            binding.speedText.visibility = View.GONE
        } else {
            // speeds is read when the button is clicked, so it already holds the list built later
            // in onCreate.
            binding.speedText.setOnClickListener {
                var speedAdapter: OptionsBottomSheetFragment? = null
                if (speeds != null) {
                    speedAdapter = OptionsBottomSheetFragment.newInstance(
                        1, "" + selectedSpeedIndex,
                        ArrayList(
                            speeds!!.toList()
                        )
                    )
                }

                speedAdapter?.setActionCallback(speedListener)
                speedAdapter?.show(supportFragmentManager, OptionsBottomSheetFragment::class.java.name)

            }

        }
        // Must run after parsing, since the speed list comes from the parsed controls config; it
        // stays null when no speeds are configured.
        speeds = setupSpeeds(playbackData?.config?.controls?.speeds)
        // Picks the entry nearest 1.0 as the default, e.g. speeds 0.5, 1, 1.5 give index 1.
        selectedSpeedIndex = speeds?.toFloatArray()?.let { PlayerUtils.findClosestIndex(it, 1.0f) }
        // Resets the receiver to normal speed so playback matches the default label just selected.
        getUIMediaController().remoteMediaClient?.setPlaybackRate(1.0)


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Puts the Cast route button into the menu item with this id so users can change or stop
        // the Cast connection.
        CastButtonFactory.setUpMediaRouteButton(this, menu, IdRes.media_route_menu_item)
        return true
    }

    override fun onResume() {
        super.onResume()
        // The shared CastContext is fetched asynchronously on the main executor, so the session
        // manager is only available after the success listener runs.
        val castContextTask = CastContext.getSharedInstance(this, ContextCompat.getMainExecutor(this))
        with(castContextTask) {
            with(addOnSuccessListener { castContext ->
                castSessionManager = castContext.sessionManager
                showConnectedDevice(castContext.sessionManager?.currentCastSession)
            }) {}
        }
    }
}
