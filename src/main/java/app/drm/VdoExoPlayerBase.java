/*
 * Wraps a Media3 Player for DRM video playback and turns player callbacks into messages on a
 * main-looper Handler, whose handleMessage passes them to the registered PlaybackEventListeners.
 * prepare may run a device security check, then hands off to the subclass's startPlaybackWith. A
 * message with what 2 runs startPlayback, which captures the track parameters, builds the media
 * item through the subclass's buildMediaItem and attaches the player listener. Local broadcasts
 * report played time, server resume settings, enforcement state and playback exceptions; listed
 * errors get one retry at security level L3 or one plain replay. stop unregisters the receivers
 * and clears per-session state, and dispose afterwards drops the handlers and quits the worker
 * thread.
 */
package app.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;

import com.google.common.collect.ImmutableList;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.session.MediaController;

import A6.CaptionListener;
import A6.CaptionParser;
import A6.CaptionTrackSelection;

import B6.CaptionStyle;

import b6.DownloadOptions;

import com.ralronia.aegis.player.VdoPlayer;

import d6.ErrorEntry;
import d6.ErrorMessages;
import d6.MediaMetadataParser;
import d6.PlaybackConfigHolder;

import offline.download2.VdoReporter;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.MediaItem;

import i6.SecurityCheck;
import i6.SecurityHelper;

import license.DrmListener;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import l6.PrefStore;

import m6.CaptionDocument;

import n6.DiagUtils;

import org.json.JSONException;
import org.json.JSONObject;

import p6.Sample;

import app.vdo.util.ErrorCatalog;
import app.vdo.util.PlayerUtils;

import v6.OfflineSource;
import v6.PlaybackData;
import v6.PlaybackInfo;
import v6.RetryCodes;
import v6.Track;
import v6.VdoErrorInfo;

import y6.CustomMetadata;
import y6.MediaSource;
import y6.VideoSize;

/**
 * Subclasses supply the media item, error mapping and start hooks. The shared state here is read
 * from the main thread, the playback-speed and caption worker threads, and playerThread.
 */
public abstract class VdoExoPlayerBase implements PlaybackListener, Handler.Callback, SecurityCheck.Listener {
    /**
     * Key under which the resume position is stored. applyResumePosition sets it to the decoded
     * encodedKey, or to the media id when no key is given, and stop clears it.
     */
    String mediaKey;
    String sessionToken;
    String sessionId;
    /**
     * Duration in milliseconds that gates clipping and the near-end restart in
     * applyResumePosition, and is passed to saveResumePosition's resume check. stop resets it to
     * 0.
     */
    int durationMs;
    PlaybackInfo trackInfo;
    PlaybackListener.MediaSpec playbackRequest;
    /**
     * Track choices from the request, restored once after the first track change of a streaming
     * session and then nulled so later track changes don't reapply them.
     */
    Track[] savedSelections;
    protected Context context;
    /**
     * Caption sources whose order must match the order of caption tracks from getAvailableTracks,
     * because setSubtitle indexes this list with getSelectedTrackIndex.
     */
    final ArrayList<OfflineSource> captionTracks;
    final DownloadOptions eventLogger;
    Handler mainHandler;
    PlaybackData playbackData;
    /**
     * Weak holder of a PlaybackListener.TracksCallback that deliverCueList receives samples
     * through. It must be set before handleResumeData runs, since deliverCueList dereferences it.
     */
    WeakReference metadataListener;
    private SecurityCheck networkChecker;
    private WeakReference videoSizeListener;
    private WeakReference cueListener;
    private final HandlerThread playerThread;
    private Handler playerHandler;
    private final Player exoPlayer;
    private SurfaceView surfaceView;
    /**
     * A copy-on-write set, so listeners may add or remove themselves from inside a callback while
     * handleMessage is iterating.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    private final VdoReporter dataStore;
    private TrackSelectionParameters trackSelectionParameters;
    /**
     * Allows exactly one replay per readiness cycle. The error receiver clears it before
     * replaying, and reaching the ready state (3) sets it again.
     */
    private boolean retryAllowed = true;
    /**
     * Security level passed to buildMediaItem. It starts at L1, and the error receiver lowers it
     * to L3 once for the metadata-listed errors; it is never raised back within this object.
     */
    protected PlayerUtils.SecurityLevel loadMode = PlayerUtils.SecurityLevel.L1;
    /**
     * Serializes applyResumePosition, which runs on the main thread, with saveResumePosition,
     * which runs on playerThread, so both see a consistent playbackRequest.
     */
    private final Object stateLock = new Object();
    private boolean enforcementBlocked = false;
    /**
     * Parsed caption documents keyed by URL. It is written from subtitle worker threads, hence the
     * concurrent map; failed loads are not cached, so they are retried on the next request.
     */
    private final ConcurrentHashMap<String, CaptionDocument> subtitleCache = new ConcurrentHashMap<>();
    /**
     * Last Media3 playback state: 1 idle, 2 buffering, 3 ready, 4 ended. onPlaybackStateChanged
     * compares against it to detect transitions into and out of buffering.
     */
    private volatile int playerState = 1;
    /**
     * Guards requestStart so the prepared message and the progress poller start once per session.
     * stop resets it for the next prepare.
     */
    private volatile boolean startRequested = false;
    /**
     * Once set, by the first fatal report or by the prepared message 101, later exo errors go
     * through message 103 to onError instead of onLoadError.
     */
    private volatile boolean errorHandled = false;
    volatile boolean stopped = false;
    /**
     * Set only by release. It suppresses error 6121 and blocks message 2 from starting playback;
     * nothing in this class clears it.
     */
    private boolean released = false;
    /**
     * Milliseconds played, as broadcast with action_vdo_tc_tp. Any non-zero value stops the L3
     * fallback and keeps all retry codes eligible.
     */
    private long totalPlayed = 0;
    private long totalCovered = 0;
    private boolean captionVisible = false;
    /**
     * Volume to restore on unmute, captured by setMuted(true); it is 1.0 until the first mute.
     */
    private float unmutedVolume = 1.0f;
    /**
     * Receives action_vdo_tc_tp (played and covered totals), server_resume_setting_action (a
     * PlaybackRange passed on to applyResumePosition) and enf_blocked_action (the enforcement flag
     * that disables the L3 fallback).
     */
    private final BroadcastReceiver playbackTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("action_vdo_tc_tp".equals(action)) {
                    totalPlayed = intent.getLongExtra("vdo_total_played", 0);
                    totalCovered = intent.getLongExtra("vdo_total_covered", 0);
                } else if ("server_resume_setting_action".equals(action)) {
                    // Streaming sessions that prepareMediaSource doesn't seek itself get their
                    // resume position from this broadcast.
                    PlaybackRange resumeSettings = intent.getParcelableExtra("server_resume_setting");
                    applyResumePosition(resumeSettings);
                } else if ("enf_blocked_action".equals(action)) {
                    enforcementBlocked = intent.getBooleanExtra("enf_blocked", false);
                }
            }
        }
    };
    /**
     * Handles action_vdo_playback_exception. It chooses between ignoring the error, asking for a
     * retry, one replay, one L3 rebuild, or routing it as a fatal error through message 108.
     */
    private final BroadcastReceiver playbackErrorReceiver = new BroadcastReceiver() {
        // Maps a rebuild failure to an error code: UnsupportedDrmException with reason 1 gives
        // 1251, any other reason gives 6151, and every other exception gives 6101.
        private int errorCodeOf(Exception error) {
            return error instanceof UnsupportedDrmException
                    ? (((UnsupportedDrmException) error).reason == 1) ? 1251 : 6151
                    : 6101;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // The subclass's createPlayerError turns the Media3 exception into the PlayerError
            // whose code drives every branch below.
            ExoPlaybackException cause = (ExoPlaybackException) intent.getSerializableExtra("vdo_playback_exception");
            PlayerError playerError = createPlayerError(cause);

            // Once released, code 6121 is dropped without a report.
            if (released && playerError.code == 6121) {
                return;
            }

            // Codes 2036 and 2039 are not handled here. They are re-broadcast as
            // vdo-action-retry-playback carrying the error, and nothing else happens.
            if (playerError.code == 2036 || playerError.code == 2039) {
                Intent retryIntent = new Intent("vdo-action-retry-playback");
                retryIntent.putExtra("error", playerError);
                LocalBroadcastManager.getInstance(context).sendBroadcast(retryIntent);
                return;
            }

            // Stays empty if the metadata can't be parsed, so the L3 fallback below is then never
            // taken.
            ArrayList failedCodes = new ArrayList();
            try {
                failedCodes = new MediaMetadataParser(playbackRequest.mediaId).getRetryErrorCodes();
            } catch (Exception e) {
                DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
            }

            // Errors listed in the metadata are retried once with the L3 security level before anything was played
            if (totalPlayed != 0 || enforcementBlocked || !failedCodes.contains(playerError.code) || loadMode != PlayerUtils.SecurityLevel.L1) {
                // The path that doesn't lower the security level. Before anything has played, the
                // metadata-listed codes are removed from the retry list, so a listed code met
                // again after the L3 switch becomes fatal instead of being replayed.
                ArrayList retryCodes = new ArrayList(Arrays.asList(RetryCodes.RETRY_ERROR_CODES));
                if (totalPlayed == 0) {
                    retryCodes.removeAll(failedCodes);
                }
                // Example: a code in RETRY_ERROR_CODES arrives with retryAllowed true; it is
                // reported as recoverable and play() re-prepares. A second such error before the
                // ready state finds retryAllowed false and goes to message 108.
                if (retryAllowed && retryCodes.contains(playerError.code)) {
                    retryAllowed = false;
                    reportRecoverableError(playerError);
                    play();
                } else {
                    // Message 108 sends this as fatal (message 1) or, after preparation, as a
                    // non-fatal error (message 103).
                    mainHandler.obtainMessage(108, playerError).sendToTarget();
                }
                return;
            }

            // L3 path, reached only when nothing has played, enforcement isn't blocked, the code
            // is metadata-listed and the level is still L1. The error is logged as recoverable,
            // the level drops, and prepareMediaSource rebuilds the item with L3.
            reportRecoverableError(playerError);
            loadMode = PlayerUtils.SecurityLevel.L3;
            try {
                prepareMediaSource();
            } catch (Exception retryException) {
                String trace = Log.getStackTraceString(retryException);
                DiagUtils.logError("VdoExo", trace);
                ErrorDetail detail = new ErrorDetail("retryfail", -1, null, trace);
                int code = errorCodeOf(retryException);
                mainHandler.obtainMessage(1, new PlayerError(code, ErrorMessages.messageFor(code), detail)).sendToTarget();
            }
        }
    };
    /**
     * Posts itself every 500 ms on mainHandler and notifies listeners only of changes. Example:
     * position 12000 on two ticks gives one onProgress call. Only dispose removes it from the
     * handler.
     */
    private Runnable progressPoller = new Runnable() {
        private long lastPosition = 0;
        private long lastDuration = 0;

        @Override
        public void run() {
            long position = getCurrentPosition();
            long duration = getDuration();

            // The last values are kept per poller instance, so the first tick always reports a
            // non-zero position or duration.
            if (position != lastPosition) {
                for (VdoPlayer.PlaybackEventListener listener : listeners)
                    listener.onProgress(position);
            }
            if (duration != lastDuration) {
                for (VdoPlayer.PlaybackEventListener listener : listeners)
                    listener.onDurationUpdate(duration);
            }
            lastPosition = position;
            lastDuration = duration;
            mainHandler.postDelayed(progressPoller, 500);
        }
    };
    /**
     * Forwards player callbacks as mainHandler messages, so listener code runs on the main looper.
     * stop removes it from the player, and dispose drops it.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsLoadingChanged(boolean loading) {
            DiagUtils.logDebug("VdoExo", "loading " + loading);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
            // The timeline is wrapped in a PlayerSnapshot (a VideoSize) together with the change
            // reason for message 109.
            PlayerSnapshot videoSize = new PlayerSnapshot(timeline);
            mainHandler.obtainMessage(109, Pair.create(videoSize, reason)).sendToTarget();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
        }

        @Override
        public void onVideoSizeChanged(androidx.media3.common.VideoSize videoSize) {
            // Sizes that are unknown or not positive are dropped inside notifyVideoSize.
            notifyVideoSize(videoSize);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            DiagUtils.logDebug("VdoExo", "state changed: " + exoPlayer.getPlayWhenReady() + " " + DiagUtils.stateName(state));

            // The surface view is attached only on reaching ready. attachPlayerListener covers a
            // player that is already ready when the listener is added.
            if (state == 3) {
                exoPlayer.setVideoSurfaceView(surfaceView);
            }

            // The previous state is read before the overwrite, so buffering start and end are
            // reported only on actual transitions.
            int prevState = playerState;
            playerState = state;

            switch (state) {
                case 1:
                    DiagUtils.logDebug("VdoExo", "unexpected state : " + DiagUtils.stateName(state));
                    break;
                case 2:
                    // Message 102 with arg1 1 marks entering buffering. handleMessage currently
                    // ignores 102.
                    if (prevState != 2)
                        mainHandler.obtainMessage(102, 1, 0).sendToTarget();
                    break;
                case 3:
                    // Ready renews the one-retry allowance. requestStart(true) fires the prepared
                    // message only on the first ready of a session.
                    retryAllowed = true;
                    requestStart(true);
                    if (prevState == 2)
                        mainHandler.obtainMessage(102, 0, 0).sendToTarget();
                    break;
                case 4:
                    mainHandler.obtainMessage(106).sendToTarget();
                    break;
            }
            // Every state change is also reported as message 105 with playWhenReady in arg1 and
            // the state in arg2.
            mainHandler.obtainMessage(105, exoPlayer.getPlayWhenReady() ? 1 : 0, state).sendToTarget();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            DiagUtils.logDebug("VdoExo", "params changed");
            mainHandler.obtainMessage(107, params.speed).sendToTarget();
            // The preference write and the event log run on a new thread rather than on the player
            // callback thread.
            new Thread(() -> applyPlaybackParameters(params)).start();
        }

        private void applyPlaybackParameters(PlaybackParameters params) {
            float rate = params.speed;
            // rateChange is logged only when the speed differs from the stored one, which is then
            // overwritten. Example: stored 1.0, new 1.5 logs once; a later 1.5 logs nothing.
            if (rate != PrefStore.getInstance().getSpeed(context))
                logPlayerEvent("rateChange");
            PrefStore.getInstance().setSpeed(context, rate);
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            TextOutput listener = (TextOutput) cueListener.get();
            if (listener != null)
                listener.onCues(cueGroup);
        }

        @Override
        public void onTracksChanged(Tracks tracksInfo) {
            // Muted playback skips track reporting, caption-language storage, selection restore
            // and the adaptive broadcast.
            if (playbackRequest.muted) return;

            Track[] availableTracks = getAvailableTracks();
            Track[] selectedTracks = getSelectedTracks();
            mainHandler.obtainMessage(104, Pair.create(availableTracks, selectedTracks)).sendToTarget();

            try {
                // The selected tracks are also sent to the event logger; a JSON failure is only
                // logged.
                EventSender.sendTracks(eventLogger, selectedTracks);
            } catch (JSONException e) {
                DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
            }

            if (context != null) {
                // Persisting the caption language reads and writes preferences, so it runs off the
                // callback thread.
                new Thread(() -> applyCaptionLanguage(selectedTracks)).start();
            }

            // Restores the request's track choices once per streaming session. A track whose group
            // is missing is skipped inside applyTrackSelection.
            if (playbackRequest.renderer.isStreaming() && savedSelections != null && savedSelections.length > 0) {
                DiagUtils.logDebug("VdoExo", "restore selections");
                for (Track track : savedSelections) {
                    try {
                        applyTrackSelection(track);
                    } catch (NullPointerException e) {
                        DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
                    }
                }
                savedSelections = null;
            }

            // Broadcasts whether more than one video track is selected, which
            // hasMultipleVideoTracks computes.
            broadcastAdaptivePlayback(hasMultipleVideoTracks());
        }

        // Stores the language of each selected caption track (type 3). captionLanguageChange is
        // logged only when a stored language exists and differs.
        private void applyCaptionLanguage(Track[] tracks) {
            for (Track track : tracks) {
                if (track.type == 3) {
                    String savedLang = PrefStore.getInstance().getCaptionLanguage(context);
                    if (savedLang != null && !savedLang.equals(track.language))
                        logPlayerEvent("captionLanguageChange");
                    PrefStore.getInstance().setCaptionLanguage(context, track.language);
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Play/pause changes reuse message 105, with the current playback state as the reason
            // argument.
            mainHandler.obtainMessage(105, playWhenReady ? 1 : 0, exoPlayer.getPlaybackState()).sendToTarget();
        }
    };

    /**
     * Registers both local receivers and starts playerThread. The receivers stay registered until
     * stop, and the thread runs until dispose.
     */
    VdoExoPlayerBase(Context context, Player player, SurfaceView surfaceView, DownloadOptions eventLogger) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.exoPlayer = player;
        mainHandler = new Handler(Looper.getMainLooper(), this);
        // Background looper that saveResumePosition runs on after a seek.
        playerThread = new HandlerThread("VdoExo");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
        listeners = new CopyOnWriteArraySet<>();
        captionTracks = new ArrayList<>();
        this.eventLogger = eventLogger;
        dataStore = VdoReporter.getInstance(context);
        IntentFilter filter = new IntentFilter("action_vdo_playback_exception");
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackErrorReceiver, filter);
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction("action_vdo_tc_tp");
        timeFilter.addAction("server_resume_setting_action");
        timeFilter.addAction("enf_blocked_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackTimeReceiver, timeFilter);
    }

    /**
     * A session's entry point. It cancels any earlier security check, then either starts directly
     * or runs a SecurityCheck whose failure calls onSecurityFailed.
     */
    @Override
    public void prepare(PlaybackListener.MediaSpec request) {
        stopped = false;
        playbackRequest = request;
        if (networkChecker != null)
            networkChecker.cancel();
        // Requests that need the network, and trusted devices, skip the security check entirely.
        if (request.mediaSource.requiresNetwork || DiagUtils.isTrustedDevice(context)) {
            startPlaybackWith(request);
        } else {
            networkChecker = new SecurityCheck(context);
            // If SecurityHelper reports that a check is needed, the failure is raised at once
            // instead of starting. In both cases the checker is still started with this object as
            // listener.
            if (SecurityHelper.needsCheck(context)) {
                onSecurityFailed();
            } else {
                startPlaybackWith(request);
            }
            networkChecker.start(this);
        }
    }

    protected abstract void startPlaybackWith(PlaybackListener.MediaSpec request);

    protected abstract MediaItem buildMediaItem(Handler eventHandler, String userAgent, PlayerUtils.SecurityLevel securityLevel);

    /**
     * Builds and prepares the media item. Steps in order: caption language preference, video
     * bitrate limits, media item and metadata, clipping, player prepare, then an immediate resume
     * seek for some kinds of session. It returns at once with no request.
     */
    private void prepareMediaSource() {
        if (playbackRequest == null) return;

        // Offline unmuted playback calls the subclass hook onPrepareRequested first. Only
        // streaming keeps the request's tracks for restoring in onTracksChanged.
        if (!playbackRequest.muted) {
            if (playbackRequest.renderer.isOffline())
                onPrepareRequested();
            savedSelections = playbackRequest.renderer.isOffline()
                    ? null
                    : playbackRequest.tracks;
        }

        OfflineSource currentSubtitle = DiagUtils.findOfflineSource(context, captionTracks);
        String videoUrl = playbackRequest.mediaSource.url;
        String videoTitle = playbackRequest.title;
        String savedLang = PrefStore.getInstance().getCaptionLanguage(context);
        boolean captionAvailable = DiagUtils.matchesLanguage(savedLang, captionTracks);

        // The saved caption language is used only when unmuted, captions are remembered and a
        // caption track matches that language. Otherwise the preferred text language is the first
        // non-empty value among the title, the media URL and the current offline subtitle's
        // language.
        if (playbackRequest.muted || !playbackData.getConfig().getControls().isRememberCaptionLanguage() || !captionAvailable) {
            if (videoTitle != null) {
                trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(videoTitle).build();
                exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            } else if (!DiagUtils.isBlank(videoUrl)) {
                trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(videoUrl).build();
                exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            } else if (currentSubtitle != null && !DiagUtils.isBlank(currentSubtitle.getLanguage())) {
                trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(currentSubtitle.getLanguage()).build();
                exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            }
        } else {
            trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(savedLang).build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
        }

        // Video bitrate limits apply only to unmuted streaming, in this order of precedence: a
        // remembered saved bitrate, then the request's kbps, then the metadata's kbps. The last
        // two are in kbps and multiplied by 1000; for example, 800 becomes a cap of 800000.
        if (!playbackRequest.muted && playbackRequest.renderer.isStreaming()) {
            int bitrate = playbackRequest.mediaSource.bitrateKbps;
            boolean needHQ = false;
            // A remembered bitrate also forces the highest supported bitrate, through needHQ,
            // below that cap.
            if (Boolean.TRUE.equals(playbackData.getConfig().getControls().getRememberQuality())
                    && PrefStore.getInstance().getSavedBitrate(context) > 0) {
                int savedBitrate = PrefStore.getInstance().getSavedBitrate(context);
                if (savedBitrate > 0) {
                    trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(savedBitrate).build();
                    exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
                    needHQ = true;
                }
            } else if (bitrate > 0 && bitrate < Integer.MAX_VALUE) {
                trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(bitrate * 1000).build();
                exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            } else {
                try {
                    MediaMetadataParser metadata = new MediaMetadataParser(playbackRequest.mediaId);
                    int dbBitrate = metadata.getBitrate();
                    DiagUtils.logDebug("VdoExo", "dbkbps " + dbBitrate);
                    if (dbBitrate > 0) {
                        trackSelectionParameters = trackSelectionParameters.buildUpon().setMaxVideoBitrate(dbBitrate * 1000).build();
                        exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
                    }
                } catch (JSONException e) {
                    DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
                }
            }
            // The force flags are written last and replace any earlier values, so AUTO in
            // applyTrackSelection is the only place in this class that clears them.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setForceLowestBitrate(playbackRequest.mediaSource.preferLowBitrate)
                    .setForceHighestSupportedBitrate(playbackRequest.mediaSource.forceHighQuality || needHQ)
                    .build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
        }

        String userAgent = DiagUtils.buildAgent(context, "VdoExo");
        // loadMode is L1 on first preparation and L3 after the error receiver's fallback.
        MediaItem mediaItem = buildMediaItem(new Handler(Looper.getMainLooper()), userAgent, loadMode);

        Bundle extras = new Bundle();
        // isOffline is included only when unmuted; the other extras are always set.
        if (!playbackRequest.muted) {
            extras.putBoolean("isOffline", playbackRequest.renderer.isOffline());
        }
        extras.putString("metaData", playbackRequest.mediaId);
        extras.putString("mediaId", playbackRequest.mediaSource.mediaId);
        extras.putString("vdoInitParams", PlayerUtils.encodeInitParams(playbackRequest.mediaSource));
        extras.putBoolean("isAudio", playbackData.isAudio());

        MediaMetadata exoMediaMetaData;
        try {
            MediaMetadataParser parser = new MediaMetadataParser(playbackRequest.mediaId);
            CustomMetadata custom = playbackRequest.mediaSource.customSource;
            // Custom metadata, when present, replaces the parsed title, description and artwork
            // entirely, even where its values are null.
            String title = custom != null ? custom.getTitle() : parser.getTitle();
            String description = custom != null ? custom.getDescription() : parser.getDescription();
            Uri artwork = null;
            if (custom != null) {
                artwork = custom.getArtworkUri();
            } else if (parser.getPosterUrls() != null && parser.getPosterUrls().length >= 1) {
                artwork = Uri.parse(parser.getPosterUrls()[0]);
            }
            exoMediaMetaData = new MediaMetadata.Builder()
                    .setArtworkUri(artwork)
                    .setTitle(title)
                    .setDisplayTitle(title)
                    .setDescription(description)
                    .setExtras(extras)
                    .build();
        } catch (JSONException e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
            // If parsing fails, the media item keeps whatever metadata buildMediaItem gave it.
            exoMediaMetaData = null;
        }

        if (exoMediaMetaData != null) {
            mediaItem = mediaItem.buildUpon().setMediaMetadata(exoMediaMetaData).build();
        }

        long rangeStart = playbackRequest.mediaSource.rangeStart;
        // Clipping is considered only when the start lies before durationMs and a positive start
        // or end exists, and it is applied only if rangeEnabled. Example: start 10000, end 0,
        // rangeEnabled true clips from 10 s to the end of the source.
        if (rangeStart < durationMs && (rangeStart > 0 || playbackRequest.mediaSource.rangeEnd > 0)) {
            long start = Math.max(rangeStart, 0);
            long end = playbackRequest.mediaSource.rangeEnd;
            // Long.MIN_VALUE leaves the clip open-ended
            if (end <= 0 || end >= Integer.MAX_VALUE)
                end = Long.MIN_VALUE;
            if (playbackRequest.mediaSource.rangeEnabled) {
                mediaItem = mediaItem.buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start).setEndPositionMs(end).build()).build();
            }
        }

        // Speed and playWhenReady are set before the new item, and prepare comes after
        // setMediaItem so the item is loaded with these settings.
        exoPlayer.setPlaybackSpeed(playbackRequest.speed);
        exoPlayer.setPlayWhenReady(playbackRequest.mediaSource.autoStart);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        // Any failure, including an empty type list, leaves this null, and then only muted or
        // offline sessions seek here.
        String firstFeature = null;
        try {
            firstFeature = new MediaMetadataParser(playbackRequest.mediaId).getTypes()[0];
        } catch (Exception e) {
        }

        // Muted, offline and "h6" sessions seek right away using an empty PlaybackRange. Other
        // streaming sessions wait for the server_resume_setting broadcast to call
        // applyResumePosition.
        boolean shouldSeek = playbackRequest.muted
                || "h6".equalsIgnoreCase(firstFeature)
                || (playbackRequest.renderer != null && playbackRequest.renderer.isOffline());

        if (shouldSeek) {
            applyResumePosition(new PlaybackRange());
        }
    }

    /**
     * Picks the start position from the saved client position, the server range, the request's
     * start index and the source defaults, then seeks and logs where the resume came from. It
     * holds stateLock throughout and returns with no active request.
     */
    private void applyResumePosition(PlaybackRange range) {
        synchronized (stateLock) {
            PlaybackListener.MediaSpec request = playbackRequest;
            if (request == null) return;

            TokenSource resumeSource = TokenSource.NONE;
            int savedMs;

            try {
                MediaSource source = request.mediaSource;
                String encodedKey = source.encodedKey;
                // If decoding fails, mediaKey keeps its previous value, which is null after stop.
                mediaKey = encodedKey == null
                        ? source.mediaId
                        : DiagUtils.decodeKey(encodedKey);
            } catch (UnsupportedEncodingException | JSONException e) {
                DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
            }

            // The stored value is a pair of the position string and the Date it was saved at.
            Pair savedResume = dataStore.getResumePosition(mediaKey);
            boolean resumedFromSaved = false;

            if (savedResume != null) {
                try {
                    String saved = (String) savedResume.first;
                    Date clientTime = (Date) savedResume.second;
                    savedMs = Integer.parseInt(saved);
                    resumeSource = TokenSource.CLIENT;
                    // The server position replaces the client one when the client copy is older
                    // than the range's limit. Example: limit 3600000 and saved 2 hours ago gives
                    // elapsed 7200000, which exceeds the limit, so startPosition is used.
                    if (range.enabled) {
                        long serverMs = range.startPosition;
                        long limitMs = range.endPosition;
                        long elapsed = System.currentTimeMillis() - clientTime.getTime();
                        if (limitMs != 0 && limitMs < elapsed) {
                            savedMs = (int) serverMs;
                            resumeSource = TokenSource.SERVER;
                        }
                    }
                } catch (Exception e) {
                    savedMs = -1;
                }
            } else {
                if (range.enabled) {
                    savedMs = (int) range.startPosition;
                    resumeSource = TokenSource.SERVER;
                } else {
                    resumeSource = TokenSource.NONE;
                    savedMs = 0;
                }
                // With no saved entry, the chosen value (server start or 0) is stored at once, so
                // the next call takes the saved-entry branch.
                dataStore.insertResumePosition(mediaKey, String.valueOf(savedMs));
            }

            MediaSource source = request.mediaSource;
            // defaultResumeMs is used only when the range is enabled; otherwise the range start is
            // the candidate. A negative candidate lets the saved position decide below.
            long seekPosition = source.defaultResumeMs;
            if (!source.rangeEnabled) {
                seekPosition = source.rangeStart;
            } else {
                long minMs = source.rangeStart;
                if (minMs > 0) {
                    long maxMs = source.rangeEnd;
                    // A saved position outside the clipped range is discarded
                    if (maxMs > 0 && maxMs > minMs) {
                        // Example: range 30000–90000 with saved 120000 resets the saved value to
                        // 0.
                        long saved = savedMs;
                        if (saved < minMs || saved > maxMs) {
                            savedMs = 0;
                        }
                    }
                }
            }

            // Negative start indexes are treated as 0.
            int safeStartIndex = Math.max(request.startIndex, 0);
            boolean resumeAllowed;
            // Resume is always allowed when the source enables it; otherwise the player config's
            // controls decide, and null counts as off.
            if (!source.resumeEnabled) {
                PlaybackConfigHolder playbackConfig = getPlaybackData().getConfig();
                resumeAllowed = Boolean.TRUE.equals(playbackConfig.getControls().getResumeEnabled());
            } else {
                resumeAllowed = true;
            }

            // Precedence: a positive start index, then a non-negative candidate, then the saved
            // position if resume is allowed, else 0. Example: candidate -1, resume allowed, saved
            // 42000 seeks to 42000.
            if (safeStartIndex > 0) {
                resumeSource = TokenSource.SDK;
                seekPosition = safeStartIndex;
            } else if (seekPosition >= 0) {
                resumeSource = TokenSource.SDK;
            } else if (resumeAllowed) {
                resumedFromSaved = true;
                seekPosition = savedMs;
            } else {
                seekPosition = 0;
            }

            DiagUtils.logDebug("VdoExo", "resume to " + seekPosition);

            // Resuming within the last five seconds starts over from the beginning
            boolean nearEnd = !request.muted && durationMs - seekPosition <= 5000;
            if (nearEnd) {
                exoPlayer.seekTo(0);
            } else {
                exoPlayer.seekTo(seekPosition);
            }

            if (resumeAllowed && resumedFromSaved) {
                exoPlayer.setPlayWhenReady(request.mediaSource.autoStart);
            } else {
                exoPlayer.setPlayWhenReady(request.mediaSource.autoStart);
            }

            // The resume source goes to the event logger only when it is known and playback
            // doesn't start at 0.
            if (resumeSource != TokenSource.NONE && seekPosition != 0) {
                eventLogger.setResumeSource(resumeSource.getLabel());
            }
        }
    }

    /**
     * Logs caption visibility only on transitions, judged by the first caption track in the array:
     * CAPTION_OFF always logs false, and another caption logs true only if captions were hidden.
     * Then it applies every selection in array order.
     */
    @Override
    public void selectTracks(Track[] selections) {
        if (selections != null && selections.length != 0) {
            for (Track s : selections) {
                if (s.type == 3) {
                    if (eventLogger != null) {
                        if (s == Track.CAPTION_OFF) {
                            eventLogger.logEvent("captionVisibilityFalse", "");
                            captionVisible = false;
                        } else if (!captionVisible) {
                            eventLogger.logEvent("captionVisibilityTrue", "");
                            captionVisible = true;
                        }
                    }
                    break;
                }
            }
            for (Track s : selections) {
                try {
                    applyTrackSelection(s);
                } catch (NullPointerException e) {
                    DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Finds the caption source matching the selected caption track's position and loads it in the
     * background. With no caption selected the listener gets CAPTION_NOT_SELECTED; an index past
     * captionTracks gives no callback at all.
     */
    @Override
    public void setSubtitle(String fontLang, CaptionListener listener) {
        int activeIndex = getSelectedTrackIndex();
        if (activeIndex < 0) {
            listener.onError(CaptionListener.CaptionError.CAPTION_NOT_SELECTED);
            return;
        }
        if (activeIndex < captionTracks.size()) {
            OfflineSource subtitle = captionTracks.get(activeIndex);
            loadSubtitlesAsync(subtitle.getUrl(), fontLang, listener);
        }
    }

    @Override
    public void setPlaybackSpeed(float factor) {
        if (exoPlayer != null) {
            // Zero or negative factors reset to default parameters; otherwise pitch stays at 1.
            PlaybackParameters params = factor > 0 ? new PlaybackParameters(factor, 1) : PlaybackParameters.DEFAULT;
            exoPlayer.setPlaybackParameters(params);
        }
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    /**
     * prepare comes first so a player left idle by an error can start again; the error receiver's
     * replay relies on this.
     */
    @Override
    public void play() {
        if (exoPlayer != null) {
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Reports 1202 through message 103 and then posts stop. The main looper runs them in order, so
     * the error reaches listeners before stop sets stopped.
     */
    @Override
    public void onSecurityFailed() {
        ErrorDetail detail = new ErrorDetail("adb", -1, null, null);
        PlayerError error = new PlayerError(1202, ErrorMessages.messageFor(1202), detail);
        mainHandler.obtainMessage(103, error).sendToTarget();
        mainHandler.post(this::stop);
    }

    @Override
    public float getPlaybackSpeed() {
        return exoPlayer != null ? exoPlayer.getPlaybackParameters().speed : 1.0f;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Without a player, this reports the request's autoStart, or false with no request.
        return (exoPlayer != null) ? exoPlayer.getPlayWhenReady() : (playbackRequest != null && playbackRequest.mediaSource.autoStart);
    }

    @Override
    public void pause() {
        exoPlayer.pause();
    }

    public Track[] getActiveTracks() {
        return getSelectedTracks();
    }

    /**
     * Runs on the main looper for every message posted through mainHandler. Message ids: 1 fatal
     * error, 2 start, 101 prepared, 102 buffering, 103 non-fatal error, 104 tracks, 105 play
     * state, 106 ended, 107 speed, 108 exo error routing, 109 timeline. Unknown ids return false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        boolean handled = true;

        switch (what) {
            case 1:
                // Only the first fatal error per session is reported; errorHandled stays set until
                // stop.
                if (stopped) return true;
                if (!errorHandled) {
                    errorHandled = true;
                    reportFatalError((PlayerError) msg.obj);
                }
                break;
            case 2:
                // A stopped or released instance ignores start requests.
                if (stopped || released) {
                    DiagUtils.logDebug("VdoExo", "stopped or released, skip start");
                    break;
                }
                try {
                    startPlayback();
                } catch (Exception | NoClassDefFoundError error) {
                    String trace = Log.getStackTraceString(error);
                    DiagUtils.logError("VdoExo", trace);
                    ErrorDetail detail = new ErrorDetail("startFail", -1, null, trace);
                    int code = (error instanceof UnsupportedDrmException)
                            ? (((UnsupportedDrmException) error).reason == 1 ? 1251 : 6151)
                            : 6101;
                    mainHandler.obtainMessage(1, new PlayerError(code, ErrorMessages.messageFor(code), detail)).sendToTarget();
                }
                break;
            case 101:
                if (stopped) break;
                // After the prepared message, later exo errors use the non-fatal route through
                // 103.
                errorHandled = true;
                notifyStateChanged((Boolean) msg.obj);
                onReady();
                // This request field carries Base64 JSON that handleResumeData turns into samples
                // for the metadata listener.
                String resumeData = playbackRequest.subtitle;
                if (resumeData != null) {
                    try {
                        handleResumeData(resumeData);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
                    }
                }
                break;
            case 102:
                // Buffering transitions are posted but not forwarded.
                break;
            case 103:
                if (stopped) break;
                notifyError((PlayerError) msg.obj);
                break;
            case 104:
                try {
                    Pair tracks = (Pair) msg.obj;
                    notifyTracksChanged((Track[]) tracks.first, (Track[]) tracks.second);
                } catch (ClassCastException e) {
                    DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
                }
                break;
            case 105:
                notifyPlayWhenReadyChanged(msg.arg1 != 0, msg.arg2);
                break;
            case 106:
                if (stopped) break;
                notifyPlayerEnded();
                break;
            case 107:
                notifySpeedChanged((Float) msg.obj);
                break;
            case 108:
                DiagUtils.logError("VdoExo", "exo error");
                // Before preparation (or before the first fatal report) an exo error is fatal;
                // after it, the error is reported through onError.
                if (!errorHandled)
                    mainHandler.obtainMessage(1, msg.obj).sendToTarget();
                else
                    mainHandler.obtainMessage(103, msg.obj).sendToTarget();
                break;
            case 109:
                Pair sizeInfo = (Pair) msg.obj;
                notifyTimelineChanged((VideoSize) sizeInfo.first, (Integer) sizeInfo.second);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * A connected MediaController in the idle state (1) is prepared first, so setting
     * playWhenReady actually starts it.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (exoPlayer == null) return;
        if (exoPlayer instanceof MediaController) {
            MediaController mc = (MediaController) exoPlayer;
            if (mc.isConnected() && mc.getPlaybackState() == 1)
                exoPlayer.prepare();
        }
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public int getPlaybackState() {
        // Maps the player state to 2, 3 or 4; idle and the no-player case both give 1.
        if (exoPlayer != null) {
            int state = exoPlayer.getPlaybackState();
            switch (state) {
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
            }
        }
        return 1;
    }

    @Override
    public boolean supportsQualitySwitch() {
        return hasMultipleVideoTracks();
    }

    @Override
    public void seekTo(long positionMillis) {
        // The seek event carries whole seconds. The cast applies before the division, so 65432 ms
        // is sent as 65.
        try {
            if (eventLogger != null)
                EventSender.sendSeekEvent(eventLogger, true, (int) positionMillis / 1000);
        } catch (Exception e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMillis);
            // The position is read after the seek and saved on playerThread, off the main thread.
            if (!DiagUtils.isBlank(playbackRequest.mediaSource.mediaId)) {
                final long pos = exoPlayer.getCurrentPosition();
                playerHandler.post(() -> saveResumePosition(pos));
            }
        }
    }

    @Override
    public long getDuration() {
        return (exoPlayer != null) ? exoPlayer.getDuration() : 0;
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public PlaybackInfo getMediaMeta() {
        return trackInfo;
    }

    @Override
    public void addEventListener(WeakReference tracksCallback) {
        videoSizeListener = tracksCallback;
    }

    @Override
    public void setMetadataListener(WeakReference tracksCallback) {
        metadataListener = tracksCallback;
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getBufferedPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    @Override
    public long getBufferedPosition() {
        return (exoPlayer != null) ? exoPlayer.getBufferedPosition() : 0;
    }

    @Override
    public void release() {
        // Only marks the instance: later starts are skipped and error 6121 is dropped. The player
        // itself isn't released here.
        released = true;
    }

    @Override
    public VideoSize getVideoSize() {
        return new PlayerSnapshot(exoPlayer.getCurrentTimeline());
    }

    /**
     * Ends the session: pauses an ExoPlayer, cancels the security check, detaches the listener,
     * unregisters both receivers and clears per-session fields so a new prepare starts fresh. The
     * player, handlers and thread remain for reuse or for dispose.
     */
    @Override
    public void stop() {
        stopped = true;
        if (exoPlayer != null && exoPlayer instanceof ExoPlayer) {
            // Only ExoPlayer instances are paused here; a MediaController keeps its play state.
            setPlayWhenReady(false);
        }
        if (networkChecker != null)
            networkChecker.cancel();
        if (exoPlayer != null)
            exoPlayer.removeListener(playerListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackErrorReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackTimeReceiver);
        playbackRequest = null;
        mediaKey = null;
        sessionToken = null;
        sessionId = null;
        durationMs = 0;
        trackInfo = null;
        captionTracks.clear();
        totalPlayed = 0;
        totalCovered = 0;
        startRequested = false;
        errorHandled = false;
    }

    @Override
    public void setCueListener(WeakReference target) {
        cueListener = target;
    }

    @Override
    public void load(MediaSource source) {
    }

    @Override
    public Object getExtra(String key) {
        return lookupStat(key);
    }

    public Track[] listTracks() {
        return getAvailableTracks();
    }

    @Override
    public void setCaptionStyle(CaptionStyle style) {
    }

    /**
     * Final teardown, meant to follow stop, which removes the listener and receivers. Afterwards
     * mainHandler and playerHandler are null, so no method that posts to them may be called.
     */
    @Override
    public void dispose() {
        context = null;
        listeners.clear();
        captionTracks.clear();
        metadataListener = null;
        surfaceView = null;
        videoSizeListener = null;
        cueListener = null;
        playerListener = null;
        mainHandler.removeCallbacksAndMessages(null);
        progressPoller = null;
        mainHandler = null;
        // Pending resume saves are dropped, and quitSafely lets work already due finish before the
        // thread ends.
        playerHandler.removeCallbacksAndMessages(null);
        playerThread.quitSafely();
        playerHandler = null;
    }

    /**
     * Lists supported tracks from every group. It skips caption tracks without a label, video
     * tracks with no bitrate and video formats that PlayerUtils rejects. The index passed to
     * createTrack is the group's position among all groups, including groups with no listed
     * tracks.
     */
    public Track[] getAvailableTracks() {
        if (exoPlayer == null) return new Track[0];
        List tracks = new ArrayList();
        Iterator<Tracks.Group> iterator = exoPlayer.getCurrentTracks().getGroups().iterator();
        int rendererIdx = 0;
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            String trackGroupId = trackGroup.id;
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                if (group.isTrackSupported(trackIndex, true)) {
                    Format _exoTrackFormat = trackGroup.getFormat(trackIndex);
                    if ((type == 3 && _exoTrackFormat.label == null)
                            || (type == 2 && _exoTrackFormat.bitrate <= 0))
                        continue;
                    Track track = DiagUtils.createTrack(rendererIdx, trackGroupId, trackIndex, type, _exoTrackFormat);
                    if (type != 2 || PlayerUtils.INSTANCE.isFormatSupported(context, _exoTrackFormat))
                        tracks.add(track);
                }
            }
            rendererIdx++;
        }
        return (Track[]) tracks.toArray(new Track[0]);
    }

    /**
     * Returns the selected caption track's position among the available caption tracks, or -1 when
     * no caption is selected or it isn't found. setSubtitle relies on this to index captionTracks.
     */
    private int getSelectedTrackIndex() {
        Track[] availableTracks = listTracks();
        Log.i("VdoExo", availableTracks.length + " tracks available");
        List captionTraks = new ArrayList<>();
        for (Track track : availableTracks) {
            if (track.type == 3)
                captionTraks.add(track);
        }
        Track selected = null;
        for (Track track : getActiveTracks()) {
            if (track.type == 3) {
                selected = track;
                break;
            }
        }
        if (selected != null) {
            for (int i = 0; i < captionTraks.size(); i++) {
                if (((Track) captionTraks.get(i)).equals(selected))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Margin added to a chosen video bitrate before it is saved: 1000000 for the highest available
     * video bitrate, 50000 for any other. Example: choosing 3000000 when it is the top bitrate
     * saves 4000000.
     */
    private int getBandwidthForIndex(int bitrate) {
        int maxBitrate = 0;
        for (Track track : getAvailableTracks()) {
            if (track.type == 2) {
                if (maxBitrate < track.bitrate)
                    maxBitrate = track.bitrate;
            }
        }
        return bitrate != maxBitrate ? 50000 : 1000000;
    }

    /**
     * Builds Track objects for the selected tracks of selected groups, with the same filters as
     * getAvailableTracks except the format support check. Groups come from a HashMap, so the
     * result isn't guaranteed to follow group order; each track keeps its real group index.
     */
    public Track[] getSelectedTracks() {
        Player player = this.exoPlayer;
        if (player == null) return new Track[0];
        ImmutableList<Tracks.Group> trackGroups = player.getCurrentTracks().getGroups();
        Map<Integer, Tracks.Group> selectedGroups = new HashMap<>();
        Iterator<Tracks.Group> iterator = trackGroups.iterator();
        int groupIdx = 0;
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            if (group.isSelected())
                selectedGroups.put(groupIdx, group);
            groupIdx++;
        }
        List result = new ArrayList();
        for (Map.Entry<Integer, Tracks.Group> entry : selectedGroups.entrySet()) {
            TrackGroup _exoTrackGroup = entry.getValue().getMediaTrackGroup();
            int type = entry.getValue().getType();
            String trackGroupId = _exoTrackGroup.id;
            for (int trackIndex = 0; trackIndex < _exoTrackGroup.length; trackIndex++) {
                if (!entry.getValue().isTrackSelected(trackIndex))
                    continue;
                Format _exoTrackFormat = _exoTrackGroup.getFormat(trackIndex);
                if ((type == 3 && _exoTrackFormat.label == null)
                        || (type == 2 && _exoTrackFormat.bitrate <= 0))
                    continue;
                Track selectedTrack = DiagUtils.createTrack(entry.getKey(), trackGroupId, trackIndex, type, _exoTrackFormat);
                result.add(selectedTrack);
            }
        }
        return (Track[]) result.toArray(new Track[0]);
    }

    /**
     * False before track parameters are captured, when a bitrate is forced, or offline. Otherwise
     * true only when more than one video track is selected at once.
     */
    private boolean hasMultipleVideoTracks() {
        int videoTrackCount;
        if (trackSelectionParameters == null)
            return false;
        if (trackSelectionParameters.forceHighestSupportedBitrate || trackSelectionParameters.forceLowestBitrate)
            return false;
        if (playbackRequest != null && playbackRequest.renderer != null && playbackRequest.renderer.isOffline())
            return false;
        videoTrackCount = 0;
        for (Track track : getActiveTracks())
            if (track.type == 2)
                videoTrackCount++;
        return videoTrackCount > 1;
    }

    /**
     * Streaming sessions reset the player and build a new item. Offline sessions keep the current
     * item and signal start right away with ready false. captureTrackParams must run first,
     * because prepareMediaSource builds on trackSelectionParameters.
     */
    private void startPlayback() {
        if (playbackRequest == null) return;
        captureTrackParams();
        if (!playbackRequest.offline) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            prepareMediaSource();
        }
        // Added after preparation. For an already-ready player, attachPlayerListener reports the
        // size itself because no state change will follow.
        attachPlayerListener();
        if (playbackRequest.offline)
            requestStart(false);
    }

    /**
     * Backs getExtra; only totalPlayed and totalCovered are known, and every other key gives null.
     */
    private Object lookupStat(String key) {
        switch (key) {
            case "totalPlayed":
                return totalPlayed;
            case "totalCovered":
                return totalCovered;
            default:
                return null;
        }
    }

    /**
     * Sends the prepared state, tells each listener the media loaded, and, when not ready (the
     * offline start path), publishes the track list and bitrate cap.
     */
    private void notifyStateChanged(boolean ready) {
        try {
            if (eventLogger != null)
                EventSender.sendPlaybackState(eventLogger, ready);
        } catch (Exception e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackRequest != null)
                listener.onLoaded(playbackRequest.mediaSource);
        }
        if (!ready) {
            publishTrackList();
        }
    }

    /**
     * Stores the position under the media id only when DiagUtils.isResumeDue accepts it against
     * durationMs. Offline media is also marked in the store through markOfflineState.
     */
    private void saveResumePosition(final long positionMillis) {
        synchronized (stateLock) {
            if (playbackRequest != null) {
                if (DiagUtils.isResumeDue(positionMillis, durationMs))
                    dataStore.updateResumePosition(playbackRequest.mediaSource.mediaId, String.format("%s", positionMillis));
                if (playbackRequest.renderer != null && playbackRequest.renderer.isOffline())
                    dataStore.markOfflineState(playbackRequest.mediaSource.mediaId, false);
            }
        }
    }

    protected abstract PlayerError createPlayerError(PlaybackException cause);

    protected abstract void onPrepareRequested();

    private void notifyPlayerEnded() {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackRequest != null)
                listener.onMediaEnded(playbackRequest.mediaSource);
        }
    }

    private void notifySpeedChanged(float speed) {
        for (VdoPlayer.PlaybackEventListener listener : listeners)
            listener.onPlaybackSpeedChanged(speed);
    }

    private void notifyVideoSize(androidx.media3.common.VideoSize sizeInfo) {
        // The callback comes from addEventListener and receives width, height and pixel ratio only
        // for known, positive sizes.
        PlaybackListener.ProgressCallback cb =
                (PlaybackListener.ProgressCallback) videoSizeListener.get();
        boolean valid = sizeInfo != androidx.media3.common.VideoSize.UNKNOWN
                && sizeInfo.width > 0
                && sizeInfo.height > 0;
        if (valid && cb != null)
            cb.onProgress(sizeInfo.width, sizeInfo.height, sizeInfo.pixelWidthHeightRatio);
    }

    /**
     * Re-sends the error with a copy of its detail flagged recoverable. Any failure, including a
     * missing detail, is only logged.
     */
    private void reportRecoverableError(PlayerError source) {
        try {
            ErrorDetail detail = source.detail;
            ErrorDetail recoverable = new ErrorDetail(detail.source, detail.code, detail.extra, detail.stackTrace, true);
            PlayerError error = new PlayerError(source.code, source.message, recoverable);
            if (eventLogger != null)
                EventSender.sendEvent(eventLogger, "VdoExo", DiagUtils.getDeviceId(context), error);
        } catch (Exception e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
    }

    private void captureTrackParams() {
        // Snapshot that every later parameter change builds on; each change writes the new value
        // back and pushes it to the player.
        trackSelectionParameters = exoPlayer.getTrackSelectionParameters();
    }

    /**
     * Logs the error, then tells listeners through onError, using the catalog message for the code
     * when one exists and the error's own message otherwise.
     */
    private void notifyError(PlayerError error) {
        try {
            if (eventLogger != null)
                EventSender.sendEvent(eventLogger, "VdoExo", DiagUtils.getDeviceId(context), error);
        } catch (Exception e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
        Map catalog = ErrorCatalog.getInstance(context).getMessages();
        String message = catalog.containsKey(error.code) ? ((ErrorEntry) catalog.get(error.code)).getMessage() : error.message;
        for (VdoPlayer.PlaybackEventListener cb : listeners) {
            if (playbackRequest != null)
                cb.onError(playbackRequest.mediaSource, new VdoErrorInfo(error.code, message, error.detail.code));
        }
    }

    private void scheduleProgressUpdates() {
        // Removing before posting keeps a single poll loop even when this is called again.
        mainHandler.removeCallbacks(progressPoller);
        mainHandler.post(progressPoller);
    }

    /**
     * Maps a load failure to a caption error: unknown host is NETWORK_ERROR, a malformed URL is
     * INVALID_FILE_URL, and anything else is UNABLE_TO_PARSE_CAPTION_FILE.
     */
    public static void reportSubtitleError(Exception e, CaptionListener cb) {
        if (e instanceof UnknownHostException) {
            cb.onError(CaptionListener.CaptionError.NETWORK_ERROR);
        } else if (e instanceof MalformedURLException) {
            cb.onError(CaptionListener.CaptionError.INVALID_FILE_URL);
        } else {
            cb.onError(CaptionListener.CaptionError.UNABLE_TO_PARSE_CAPTION_FILE);
        }
    }

    /**
     * Runs on a worker thread. It parses the caption file once per URL, keeps the captions whose
     * language contains the requested one (case-insensitive), and posts copies to the listener on
     * the main looper. Example: "en" matches "en-US" and "EN".
     */
    private void loadSubtitles(String url, CaptionListener cb, String lang) {
        List<CaptionTrackSelection> captions = new ArrayList<>();
        if (!subtitleCache.containsKey(url)) {
            CaptionDocument document;
            try {
                URL address;
                // URLs without an http or https scheme are treated as local file paths.
                if (url.contains("https://") || url.contains("http://"))
                    address = new URL(url);
                else
                    address = new URL("file://" + url);
                try (InputStream stream = address.openStream()) {
                    CaptionParser parser = new CaptionParser();
                    document = parser.parse(stream);
                }
            } catch (Exception exception) {
                DiagUtils.logDebug("VdoExo", "Subtitle parser failed with msg:" + exception.getMessage());
                // Failures are reported on the main looper and leave nothing cached.
                new Handler(Looper.getMainLooper()).post(() -> reportSubtitleError(exception, cb));
                return;
            }
            captions.addAll(document.getCaptions());
            subtitleCache.put(url, document);
        } else if (subtitleCache != null && subtitleCache.get(url) != null) {
            CaptionDocument cached = subtitleCache.get(url);
            if (cached != null) {
                captions.addAll(cached.getCaptions());
            }
        }

        List filteredCaptions = new ArrayList();
        for (CaptionTrackSelection captionTrack : captions) {
            if (captionTrack.getLanguage() == null || !captionTrack.getLanguage().toLowerCase().contains(lang.toLowerCase()))
                continue;
            // Copies are delivered so listeners can't change the cached captions.
            CaptionTrackSelection copy = new CaptionTrackSelection(captionTrack);
            filteredCaptions.add(copy);
        }
        new Handler(Looper.getMainLooper()).post(() -> deliverCues(cb, filteredCaptions));
    }

    private static void deliverCues(CaptionListener cb, final List captions) {
        cb.onLoaded(captions);
    }

    private void loadSubtitlesAsync(final String url, final String lang, final CaptionListener listener) {
        // Parsing and file or network I/O happen on a new thread for each call.
        new Thread(() -> loadSubtitles(url, listener, lang)).start();
    }

    /**
     * Decodes Base64 JSON into samples and posts them to the metadata listener on the main looper;
     * an empty result posts nothing. Bad Base64 or JSON throws to the caller, which for message
     * 101 is only logged.
     */
    void handleResumeData(String base64) throws UnsupportedEncodingException,
            JSONException {
        String jsonString = new String(Base64.decode(base64, Base64.NO_WRAP), "UTF-8");
        final Sample[] samples = DiagUtils.parseSamples(jsonString);
        if (samples.length == 0) return;
        mainHandler.post(() -> deliverCueList(samples));
    }

    /**
     * Sends every supported video bitrate with a positive value, including those PlayerUtils
     * rejects, as a serializable set.
     */
    private void broadcastBitrates(Set bitrates) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("available_bitrate_set", (Serializable) bitrates);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * CAPTION_OFF disables text tracks; AUTO clears video overrides and both force flags. Any
     * other track is located by type and group id and made the single override for its type.
     * Nothing happens before parameters are captured.
     */
    private void applyTrackSelection(Track target) {
        if (exoPlayer == null || trackSelectionParameters == null)
            return;
        if (target == Track.CAPTION_OFF) {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(3, true).build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            return;
        }
        if (target == Track.AUTO) {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(2).setForceHighestSupportedBitrate(false).setForceLowestBitrate(false).build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            return;
        }
        // The group index from the key is only checked for being non-negative; the group itself is
        // matched by type and id below.
        int rendererIdx = DiagUtils.parseGroupIndex(target.key);
        int exoTrackIndex = DiagUtils.parseTrackIndex(target.key);
        if (rendererIdx < 0 || exoTrackIndex < 0) {
            DiagUtils.logError("VdoExo", String.format(Locale.US, "bad index + [%d, %d]", rendererIdx, exoTrackIndex));
            return;
        }
        ImmutableList<Tracks.Group> trackGroups = exoPlayer.getCurrentTracks().getGroups();
        // -1 marks a track type that cannot be selected
        int trackType = -1;
        switch (target.type) {
            case 2:
                trackType = 2;
                break;
            case 1:
                trackType = 1;
                break;
            case 3:
                trackType = 3;
                break;
        }
        Tracks.Group exoTrackGroup = null;
        Iterator<Tracks.Group> iterator = trackGroups.iterator();
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            if (group.getMediaTrackGroup().type == trackType
                    && group.getMediaTrackGroup().id.equals(target.groupId)) {
                exoTrackGroup = group;
                break;
            }
        }
        // A track whose group is no longer present is ignored silently.
        if (exoTrackGroup == null) return;
        if (trackType != -1) {
            // Other overrides of the same type are cleared first, and the type is re-enabled in
            // case captions were turned off.
            trackSelectionParameters = trackSelectionParameters.buildUpon().clearOverridesOfType(trackType)
                    .setTrackTypeDisabled(trackType, false)
                    .setOverrideForType(new TrackSelectionOverride(exoTrackGroup.getMediaTrackGroup(), exoTrackIndex))
                    .build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
            // A manual video choice is saved with a margin from getBandwidthForIndex, and
            // prepareMediaSource later uses it as the remembered bitrate cap.
            if (trackType == 2) {
                int maxBitrate = exoTrackGroup.getMediaTrackGroup().getFormat(exoTrackIndex).bitrate;
                PrefStore.getInstance().setSavedBitrate(context, maxBitrate + getBandwidthForIndex(maxBitrate));
            }
        }
    }

    /**
     * Adds one track's type, codec, size and support flag to the event logger as a JSON string; a
     * JSON failure drops only that track.
     */
    private void addTrackToJson(Track track, String isSupported) {
        try {
            JSONObject trackObj = new JSONObject();
            trackObj.put("type", track.type);
            trackObj.put("codec", track.codec);
            trackObj.put("height", track.height);
            trackObj.put("width", track.width);
            trackObj.put("supported", isSupported);
            eventLogger.addJsonTrack(trackObj.toString());
        } catch (JSONException e) {
            DiagUtils.logError("VdoExo", "Error while adding track to JSONArray: " + e.getMessage());
        }
    }

    private void broadcastAdaptivePlayback(boolean adaptive) {
        Intent intent = new Intent("action_playback_data");
        intent.putExtra("is_adaptive_playback", adaptive);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Supported tracks are logged with "yes", then unsupported ones with "no".
     */
    private void logTrackSupport(Track[] supported, Track[] unsupported) {
        try {
            if (eventLogger != null) {
                for (Track track : supported) {
                    addTrackToJson(track, "yes");
                }
                for (Track track : unsupported) {
                    addTrackToJson(track, "no");
                }
            }
        } catch (Exception e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
    }

    /**
     * Looks only at video groups. It caps the maximum video bitrate at the highest supported
     * bitrate, logs supported and rejected formats, and broadcasts every positive bitrate seen.
     * With no supported bitrate, the cap is left unchanged.
     */
    private void publishTrackList() {
        androidx.collection.ArraySet invalidTracks = new androidx.collection.ArraySet();
        if (exoPlayer == null) return;
        List validTracks = new ArrayList();
        Set bitrateSet = new HashSet();
        Iterator<Tracks.Group> iterator = exoPlayer.getCurrentTracks().getGroups().iterator();
        int maxBitrate = 0;
        int rendererIdx = 0;
        while (iterator.hasNext()) {
            Tracks.Group group = iterator.next();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            if (type == 2) {
                String trackGroupId = trackGroup.id;
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    if (!group.isTrackSupported(trackIndex, true))
                        continue;
                    Format _exoTrackFormat = trackGroup.getFormat(trackIndex);
                    if (_exoTrackFormat.bitrate > 0) {
                        Track track = DiagUtils.createTrack(rendererIdx, trackGroupId, trackIndex, type, _exoTrackFormat);
                        bitrateSet.add(_exoTrackFormat.bitrate);
                        if (!PlayerUtils.INSTANCE.isFormatSupported(context, _exoTrackFormat)) {
                            invalidTracks.add(track);
                        } else {
                            if (maxBitrate < track.bitrate)
                                maxBitrate = track.bitrate;
                            validTracks.add(track);
                        }
                    }
                }
            }
            rendererIdx++;
        }
        if (maxBitrate != 0) {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setMaxVideoBitrate(maxBitrate).build();
            exoPlayer.setTrackSelectionParameters(trackSelectionParameters);
        }
        logTrackSupport((Track[]) validTracks.toArray(new Track[0]),
                (Track[]) invalidTracks.toArray(new Track[0]));

        broadcastBitrates(bitrateSet);
    }

    private void attachPlayerListener() {
        // If the player is already ready, no state change will arrive, so the size and surface are
        // handled here.
        exoPlayer.addListener(playerListener);

        if (exoPlayer.getPlaybackState() == 3) {
            notifyVideoSize(exoPlayer.getVideoSize());
            exoPlayer.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * First caller per session wins: ready is true from the player's ready state and false from
     * the offline start.
     */
    private void requestStart(boolean ready) {
        if (!startRequested) {
            startRequested = true;
            postPrepared(ready);
            scheduleProgressUpdates();
        }
    }

    private void postPrepared(boolean playWhenReady) {
        // Message 101 carries playWhenReady as a Boolean, which notifyStateChanged receives as its
        // ready flag.
        mainHandler.obtainMessage(101, playWhenReady).sendToTarget();
    }

    private void notifyTimelineChanged(VideoSize timeline, int reason) {
        for (VdoPlayer.PlaybackEventListener listener : listeners)
            listener.onTimelineChanged(timeline, reason);
    }

    private void notifyPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        for (VdoPlayer.PlaybackEventListener listener : listeners)
            listener.onPlayerStateChanged(playWhenReady, reason);
    }

    private void deliverCueList(Sample[] samples) {
        // The listener is read only when samples arrive, so a caller that has already been
        // collected receives nothing.
        PlaybackListener.TracksCallback cb = (PlaybackListener.TracksCallback) metadataListener.get();
        if (cb != null)
            cb.onTracks(samples);
    }

    private void notifyTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onTracksChanged(availableTracks, selectedTracks);
        }
    }

    /**
     * Walks the cause chain and returns true at the first IllegalStateException or
     * IllegalArgumentException whose message mentions setSurface; false if none does.
     */
    boolean isSurfaceError(Throwable e) {
        Throwable current = e;
        while (current != null) {
            if (current instanceof IllegalStateException
                    || current instanceof IllegalArgumentException) {
                String message = current.getMessage();
                if (message != null && message.contains("setSurface"))
                    return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Sends an error event, then calls onLoadError on each listener while a request exists. JSON
     * or null failures in the logger are only logged.
     */
    private void reportFatalError(PlayerError error) {
        try {
            if (eventLogger != null)
                EventSender.sendErrorEvent(eventLogger, "VdoExo",
                        DiagUtils.getDeviceId(context), error);
        } catch (JSONException | NullPointerException e) {
            DiagUtils.logError("VdoExo", Log.getStackTraceString(e));
        }
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            if (playbackRequest != null)
                listener.onLoadError(playbackRequest.mediaSource, new VdoErrorInfo(error.code,
                        error.message, error.detail.code));
        }
    }

    /**
     * Event name only, with an empty value; nothing happens without a logger.
     */
    void logPlayerEvent(String eventName) {
        if (eventLogger != null)
            eventLogger.logEvent(eventName, "");
    }

    /** Called once the player is prepared; subclasses free what only loading needed. */
    @Override
    public void onReady() {
    }

    @Override
    public void removeEventListener(WeakReference infoListener) {
        // Clears the listener only when the same reference object is passed; a different
        // WeakReference to the same target leaves it in place.
        if (videoSizeListener == infoListener)
            videoSizeListener = null;
    }

    /** Errors reach the playback event listeners; no separate error listener is kept. */
    @Override
    public void setErrorListener(WeakReference errorListener) {
    }

    @Override
    public boolean isLoading() {
        return exoPlayer != null && exoPlayer.isLoading();
    }

    @Override
    public boolean isBuffering() {
        // Buffering means the mapped state 2.
        return getPlaybackState() == 2;
    }

    @Override
    public float getVolume() {
        return exoPlayer != null ? exoPlayer.getVolume() : 1.0f;
    }

    @Override
    public void setVolume(float volume) {
        if (exoPlayer != null)
            exoPlayer.setVolume(volume);
    }

    @Override
    public boolean isMuted() {
        // Muted means a volume of exactly 0, however it was set.
        return getVolume() == 0f;
    }

    /** Muting keeps the volume, which unmuting restores. */
    @Override
    public void setMuted(boolean muted) {
        // Example: volume 0.6, then mute, saves 0.6 and sets 0; unmute restores 0.6. If
        // setVolume(0) is called directly, unmute restores the last saved value, 1.0 if none.
        if (muted == isMuted())
            return;
        if (muted)
            unmutedVolume = getVolume();
        setVolume(muted ? 0f : unmutedVolume);
    }

    /** The player's DRM sessions are handled by its session manager; no listener is taken. */
    @Override
    public void setDrmListener(DrmListener listener) {
    }
}
