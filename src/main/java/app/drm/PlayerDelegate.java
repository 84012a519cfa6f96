/*
 * Plays media by forwarding the VdoPlayer calls to a per-item PlaybackHandle, which pairs a
 * PlayerSession with a concrete player that is built only after the session reports back. A small
 * state machine governs the lifecycle: the constructor moves CREATED to UNPACKED, pack() moves to
 * PACKED, release() moves to RELEASED, and only UNPACKED accepts new loads. load() and
 * initialize() build a handle and pass it through loadHandle and prepareHandle, which post
 * onLoading and start session.prepare. The session then calls onPrepared or onPrepareError with
 * the handle as its token, and only the current handle is accepted. initPlayer picks a player
 * class by stream type and copies the registered listeners onto it, and until then most getters
 * return fixed defaults.
 */
package app.drm;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.PlayerHost;

import A6.CaptionListener;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import d6.ErrorMessages;
import d6.MediaMetadataParser;

import n6.DiagUtils;


import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import license.DrmListener;

import media.MediaExtra;
import y6.MediaSource;
import media.PlayerSnapshot;
import y6.VideoSize;

import model.Decoder;
import v6.PlaybackData;
import v6.PlaybackInfo;
import v6.Track;
import v6.VdoErrorInfo;

import b6.DownloadOptions;

import org.json.JSONException;

import offline.download2.VdoReporter;

import res.R;

import threading.ThreadGuard;

import app.vdo.util.PlayerUtils;

public class PlayerDelegate implements VdoPlayer, PlayerSession.SessionListener {

    private static final String TAG = "PDelegate";
    /**
     * The delay is in milliseconds for Handler.postDelayed, and load and seekTo cancel the pending
     * timer before it fires.
     */
    private static final int WAITING_MESSAGE_DELAY = 5 * 1000;  // show waiting message at 5 seconds

    /**
     * Kept here so that a player created later still receives every registered listener through
     * attachListeners. The copy-on-write set lets the notify loops iterate while callbacks add or
     * remove listeners, and adding the same listener twice keeps one entry. pack() empties it.
     */
    @NonNull private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    /**
     * Most public entry points call check() on this first. load() calls it only after its early
     * return for the same media.
     */
    @NonNull private final ThreadGuard threadGuard;

    private final Context context;
    /**
     * The media3 engine, used here for its playback state, its available commands and its current
     * item, and passed into every session and player.
     */
    private final Player settings;
    /**
     * These three weak references are handed to each newly created player: playerViewRef to
     * addEventListener, surfaceRef to setCueListener and overlayRef to setMetadataListener.
     */
    @SuppressWarnings("unchecked") private final WeakReference surfaceRef;
    @SuppressWarnings("unchecked") private final WeakReference playerViewRef;
    @SuppressWarnings("unchecked") private final WeakReference overlayRef;
    /**
     * Receives every PlaybackData parsed in onJsonMessage, after the VdoPlayer listeners have been
     * notified.
     */
    private PlaybackListener.InfoCallback metadataListener;

    /**
     * The two handlers are separate so that removeCallbacksAndMessages(null) on one does not
     * cancel the other. mainHandler carries the posted listener notifications and is cleared on
     * pack, while timerHandler carries only the waiting-message timer.
     */
    private final Handler mainHandler;
    private final Handler timerHandler;
    /**
     * Created only when the delayed timer fires, and taken out of the container again by seekTo or
     * load.
     */
    private TextView waitingView;

    // release action is triggered via this state only
    private PlayerState state = PlayerState.CREATED;
    /**
     * From CREATED any target is accepted, from UNPACKED or PACKED any target except CREATED is
     * accepted, and from RELEASED only RELEASED is accepted. Repeating a state, such as UNPACKED
     * to UNPACKED, is allowed and reruns its actions.
     */
    private enum PlayerState {
        CREATED, UNPACKED, PACKED, RELEASED
    }

    // current player and session
    private PlaybackHandle handle;
    private VideoContainer container;  // view for video content
    /**
     * load() sets this to null, so the ready callback fires only for an item loaded through
     * initialize().
     */
    private PlayerHost.Callback listener;   // notified once the handle is prepared

    /**
     * Remembered value that isMuted returns while no player exists.
     */
    private boolean muted;
    /**
     * Null until initialize() sets it. Every PlaybackHandle created afterwards passes it to its
     * session.
     */
    private String mediaId;
    /**
     * Set by selectTracks and copied into getSnapshot's PlayerSnapshot.
     */
    private String drmLevel = null;
    /**
     * Updated with the latest DownloadOptions in onPrepared. LiveData.setValue must run on the
     * main thread.
     */
    private MutableLiveData<DownloadOptions> liveData = new MutableLiveData<>();


    /**
     * Moves to UNPACKED with the given container and no snapshot, so no handle is loaded yet. A
     * failed transition is logged, not thrown.
     */
    @SuppressWarnings("unchecked")
    public PlayerDelegate(Context context, Player settings,
                   VideoContainer container,
                   WeakReference surfaceRef, WeakReference playerViewRef,
                   WeakReference overlayRef, PlaybackListener.InfoCallback listener) {
        this.context = context;
        this.settings = settings;
        this.surfaceRef = surfaceRef;
        this.playerViewRef = playerViewRef;
        this.overlayRef = overlayRef;
        this.metadataListener = listener;

        this.threadGuard = ThreadGuard.get(context);
        this.listeners = new CopyOnWriteArraySet<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.timerHandler = new Handler(Looper.getMainLooper());

        try {
            // Because the snapshot is null, applyState only records the container.
            transition(PlayerState.UNPACKED, Pair.create(container, (PlayerSnapshot) null));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // show a waiting message if playback has not started after a delay
        final boolean doNotSkipWaitViewUpdate = (settings.getPlaybackState() == 1);
        // The timer is armed only when the engine reports state 1 (STATE_IDLE in media3) at
        // construction time.
        if (doNotSkipWaitViewUpdate) {
            // The lambda uses the container passed to the constructor, not the field, so the view
            // goes into that container even if pack() has since set the field to null.
            timerHandler.postDelayed(() -> showWaitingMessage(container), WAITING_MESSAGE_DELAY);
        }
    }

    // either transition and perform the required actions,
    // or abort transition and throw,
    // or throw if already released
    private void transition(PlayerState newState, Pair<VideoContainer, PlayerSnapshot> newParams) {
        // Built before state is overwritten, so the log shows the old and new states.
        String change = state + " -> " + newState;

        // check validity of transition
        switch (state) {
            case UNPACKED:
            case PACKED:
                // For example, PACKED to UNPACKED passes, but PACKED to CREATED throws, and the
                // caller catches and logs it.
                if (newState == PlayerState.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + state + " -> " + newState);
                }
                break;

            case RELEASED:
                // RELEASED to RELEASED passes and runs the release actions again. With handle
                // already null they do nothing.
                if (newState != PlayerState.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + state + " -> " + newState);
                }
                break;
        }
        // The state is assigned before applyState, so the actions it triggers see the new state,
        // for example prepareHandle's UNPACKED check.
        state = newState;
        DiagUtils.logDebug(TAG, "Transition " + change);
        // perform required actions for transition
        applyState(newParams);
    }


    /**
     * Runs the side effects for the state just entered. newParams is read only for UNPACKED and
     * may be null everywhere else.
     */
    private void applyState(@Nullable Pair<VideoContainer, PlayerSnapshot> newParams) {
        switch(this.state) {

            case CREATED:
                // do nothing
                return;

            case UNPACKED:
                // A null pair leaves the previous container in place.
                if (newParams == null) return;
                this.container = newParams.first;

                // With a snapshot, a handle is built from the snapshot's media and passed the
                // snapshot as its config, then loaded at once.
                if (newParams.second != null) {
                    PlaybackHandle initHandle = new PlaybackHandle(mediaId, newParams.second.mediaInfo, settings,newParams.second, context, this);
                    loadHandle(initHandle);
                }
                return;

            case PACKED:
                // The video surface is cleared only when command 27 is among the engine's
                // available commands.
                if (settings.getAvailableCommands().contains(27)) {
                    settings.clearVideoSurface();
                }

                // With the container null, initPlayer later returns without creating a player, and
                // seekTo and load skip removing the waiting view.
                this.container = null;
                // This drops any onLoading or error notifications still queued for the old handle.
                mainHandler.removeCallbacksAndMessages(null);
                if (handle != null) {
                    handle.release2();
                }
                handle = null;
                return;

            case RELEASED:
                // Only the handle is released here. The container, the queued posts and the video
                // surface are left as they are.
                if (handle != null) {
                    handle.release2();
                }
                handle = null;
        }
    }

    // load new player for everything except RELEASED state
    private void loadHandle(@NonNull PlaybackHandle nextHandle) {
        // reset the container before loading
        container.reset();

        // The container must be non-null here, because container.reset() runs first. The
        // availability check runs only for online media. On failure, error 1203 is posted to
        // onLoadError and the new handle never becomes current.
        try {
            if (!nextHandle.mediaInfo.offline) {
                DiagUtils.requireExoPlayer();
            }
        } catch (RuntimeException e) {   // thrown if ExoPlayer is not available
            String msg = e.getMessage();
            Log.e("VdoPlayer", msg != null ? msg : "ExoPlayer not found");
            // The log falls back to fixed text, while the reported error falls back to the
            // ErrorMessages text for code 1203.
            if (msg == null) msg = ErrorMessages.messageFor(1203);
            final VdoErrorInfo error = new VdoErrorInfo(1203, msg, -1);
            mainHandler.post(() -> notifyLoadError(nextHandle, error));
            return;
        }

        // check if new handle allowed or not
        if (state == PlayerState.RELEASED) {
            DiagUtils.logError(TAG,"released, cannot load");

        } else {   // load new item otherwise
            if (handle != null && !handle.mediaInfo.equals(nextHandle.mediaInfo)) {
                // fresh load/reload
                handle.release2();
            }  // otherwise continue loading current handle
            // Replacing the field makes any session callback that still carries the previous
            // handle as its token fail the identity check in onPrepared and onPrepareError.
            handle = nextHandle;
            prepareHandle(nextHandle);
        }
    }

    /**
     * Reports against the given handle's media, not the current field, because a handle that fails
     * the check in loadHandle is never stored.
     */
    private void notifyLoadError(@NonNull PlaybackHandle handle, VdoErrorInfo error) {
        if (listeners == null) return;
        for (VdoPlayer.PlaybackEventListener callback : listeners) {
            callback.onLoadError(handle.mediaInfo,error);
        }
    }


    private void prepareHandle(@NonNull PlaybackHandle nextHandle) {
        // In PACKED the handle has already been stored by loadHandle, but its session is never
        // prepared.
        if (state != PlayerState.UNPACKED) {
            DiagUtils.logError(TAG,"abort handle");
            return;
        }

        // Posted rather than called directly, so listeners are notified from the main looper.
        mainHandler.post(() -> notifyReady(nextHandle));

        // Exceptions from prepare are only logged, and no listener is told about them here.
        try {
            nextHandle.session.prepare(context, nextHandle);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    private void notifyReady(@NonNull PlaybackHandle nextHandle) {
        if (listeners == null) return;
        // Silent sessions start loading without announcing onLoading.
        if (nextHandle.session.silent) {
            return;
        }
        for (VdoPlayer.PlaybackEventListener callback : listeners) {
            callback.onLoading(nextHandle.mediaInfo);
        }
    }

    /**
     * Accepts the result only in UNPACKED and only when the token is the current handle object,
     * compared by identity. It stores the session's results on the handle, publishes the options,
     * builds the player, and then calls the host's onReady if the engine is buffering (2) or ready
     * (3).
     */
    @Override
    public void onPrepared(Object token, PlaybackListener.MediaSpec drmCallback, StreamType streamType, DownloadOptions drmOptions) {
        threadGuard.check();
        DiagUtils.logDebug(TAG,"prepared");
        if (state != PlayerState.UNPACKED) {
            return;
        }

        // check if expected handle
        if (handle == null || handle != token) {
            return;
        }

        // store drm context args and init player
        handle.drmCallback = drmCallback;
        handle.mediaType = streamType;
        handle.drmOptions = drmOptions;
        liveData.setValue(drmOptions);

        initPlayer(handle);

        if (settings.getPlaybackState() == 3 || settings.getPlaybackState() == 2) {
            if(listener != null){
                listener.onReady();
            }
        }
    }

    /**
        Called once the session is prepared; creates the player for the stream type.
     */
    private void initPlayer(@NonNull PlaybackHandle nextHandle) {
        // Without a container, no player is created, so handle.player stays null and the getters
        // keep their defaults.
        if (container == null) return;

        // DASH maps to VdoDashPlayer, HLSE to HlsPlayer and H6 to NonSecurePlayer. Any other
        // value, including LIVE01, OPEN_URL or null, maps to ExternalPlayer.
        if (StreamType.DASH == nextHandle.mediaType) {
            nextHandle.player = new VdoDashPlayer(context, settings, container.contentView, nextHandle.drmOptions);
        } else if (StreamType.HLSE == nextHandle.mediaType) {
            nextHandle.player = new HlsPlayer(context, settings, container.contentView, nextHandle.drmOptions);
        } else if(StreamType.H6 == nextHandle.mediaType){
            nextHandle.player = new NonSecurePlayer(context, settings, container.contentView, nextHandle.drmOptions);
        } else{
            nextHandle.player = new ExternalPlayer(context, settings, container.contentView, nextHandle.drmOptions);
        }

        nextHandle.player.addEventListener(playerViewRef);
        nextHandle.player.setCueListener(surfaceRef);
        nextHandle.player.setMetadataListener(overlayRef);

        // Listeners that were registered before this player existed are copied onto it before
        // prepare, so they also see its earliest events.
        attachListeners(nextHandle.player);

        nextHandle.player.prepare(nextHandle.drmCallback);

        nextHandle.player.setDrmListener(null);
    }

    private void attachListeners(@NonNull VdoPlayer player) {
        if (listeners == null) return;
        for (VdoPlayer.PlaybackEventListener callback : listeners) {
            player.addPlaybackEventListener(callback);
        }
    }




    @Override
    public void onPrepareError(Object token, final VdoErrorInfo error) {
        threadGuard.check();
        DiagUtils.logError(TAG,"not prepared " + error.toString());
        if (state != PlayerState.UNPACKED) return;
        // check if expected handle
        if (handle == null || handle != token) return;
        // notify error to listeners
        mainHandler.post(() -> notifyPlaybackError(error));
    }

    @Override
    public void onJsonMessage(String metricString) {
        try{
            MediaMetadataParser parser = new MediaMetadataParser(metricString);
            HashMap<String, String> nullMap = new HashMap<>();
            String mediaType = "";
            HashMap<String, String> customData = nullMap;

            if (handle != null) {
                customData = handle.mediaInfo.customData;
                mediaType = handle.mediaInfo.mediaType;
            }
            Decoder decoder = new Decoder();
            MediaExtra mediaExtra = handle != null ? handle.mediaInfo.extra : null;
            PlaybackData mediaSpec;
            if (mediaExtra != null && mediaExtra.getData() != null) {
                mediaSpec = parser.getPlaybackData(mediaType, new String(decoder.decode(mediaExtra.getData().toString(), Base64.DEFAULT)));
            } else {
                mediaSpec = parser.getPlaybackData(mediaType);
            }

            for (VdoPlayer.PlaybackEventListener callback : listeners) {
                callback.onMetadata(mediaSpec);
            }
            metadataListener.onEvent(mediaSpec);
        } catch (JSONException e) {
            DiagUtils.logError(TAG,Log.getStackTraceString(e));
        }
    }

    private void notifyPlaybackError(VdoErrorInfo error) {
        if (listeners == null) return;
        if (handle == null) return;
        for (VdoPlayer.PlaybackEventListener callback : listeners) {
            callback.onLoadError(handle.mediaInfo,error);
        }
    }


    /**
     * Builds a new centred TextView with white text on each call and adds it to the given
     * container. The text comes from PlayerUtils using the key and R.string.waiting_for_video.
     */
    private void showWaitingMessage(VideoContainer vc) {
        waitingView = new TextView(vc.getContext());
        String message = PlayerUtils.INSTANCE.getLocalizedString(vc.getContext(), "VDO_WAITING_FOR_VIDEO", R.string.waiting_for_video);
        waitingView.setText(message);
        waitingView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        vc.addView(waitingView, p);
    }


    @Override
    public boolean isPlaying() {
        threadGuard.check();
        // Returns false until both a handle and its player exist.
        return (handle != null && handle.player != null && handle.player.isPlaying());
    }

    @Override
    public void release() {
        try {
            transition(PlayerState.RELEASED, null);
        } catch (Exception e) {
            // just log the stack trace, nothing much else to do
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean isBuffering() {
        threadGuard.check();
        return (handle != null && handle.player != null && handle.player.isBuffering());
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        threadGuard.check();
        if (listener == null || listeners == null) {
            return;
        }
        listeners.add(listener);
        if (handle != null && handle.player != null) {
            handle.player.addPlaybackEventListener(listener);
        }
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        threadGuard.check();
        if (listener == null || listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (handle != null && handle.player != null) {
            handle.player.removePlaybackEventListener(listener);
        }
    }

    @Override
    public void play() {
        threadGuard.check();
        if ( handle != null && handle.player != null) {
            handle.player.play();
            return;
        }
        if (handle != null) {
            load(handle.mediaInfo);
        }
    }

    @Override
    public void pause() {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.pause();
        }
    }

    @Override
    public void stop() {
        if (handle != null) {
            handle.release2();
        }
        handle = null;
    }

    @Override
    public void seekTo(long positionInMillis) {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.seekTo(positionInMillis);
        }
        timerHandler.removeCallbacksAndMessages(null);

        // to hide waiting view, if its shown
        if (waitingView != null && container != null) {
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }
    }

    @Override
    public long getCurrentPosition() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getCurrentPosition() : 0L;
    }

    @Override
    public int getPlaybackState() {
        threadGuard.check();
        // With no player, this returns 1, the media3 idle state.
        return handle != null && handle.player != null ? handle.player.getPlaybackState() : 1;
    }

    @Override
    public long getDuration() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getDuration() : 0L;
    }

    @Override
    public Track[] getAvailableTracks() {
        threadGuard.check();
        if (handle == null) {
            // Returns a new empty array on each call rather than null.
            return new Track[0];
        }
        return handle.player == null ? new Track[0] : handle.player.getAvailableTracks();
    }

    @Override
    public Track[] getSelectedTracks() {
        threadGuard.check();
        if (handle == null) {
            return new Track[0];
        }
        return handle.player == null ? new Track[0] : handle.player.getSelectedTracks();
    }

    @Override
    public PlaybackData getPlaybackData() {
        threadGuard.check();
        if (handle == null) {
            return new PlaybackData();
        }
        return handle.player == null ? new PlaybackData() : handle.player.getPlaybackData();
    }

    @Override
    public float getVolume() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getVolume() : 1.0f;
    }

    @Override
    public void setVolume(float volume) {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.setVolume(volume);
        }
    }

    @Override
    public boolean isMuted() {
        threadGuard.check();
        if (handle == null) {
            return muted;
        }
        return handle.player == null ? muted : handle.player.isMuted();
    }

    @Override
    public void setMuted(boolean muted) {
        threadGuard.check();
        // The flag is stored even without a player, so isMuted still reports it.
        this.muted = muted;
        if (handle != null && handle.player != null) {
            handle.player.setMuted(muted);
        }
    }

    @Override
    public int getBufferedPercentage() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getBufferedPercentage() : 0;
    }

    @Override
    public long getBufferedPosition() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getBufferedPosition() : 0L;
    }

    @Override
    public VideoSize getVideoSize() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getVideoSize() : VideoSize.UNKNOWN;
    }

    @Override
    public void selectTracks(Track[] tracks) {
        threadGuard.check();

        // remember the id of the selected track of type 3
        for (Track track : tracks) {
            if (track.type == 3) {
                this.drmLevel = (track == Track.CAPTION_OFF) ? "none" : track.key;
                break;
            }
        }
        if (handle != null && handle.player != null) {
            handle.player.selectTracks(tracks);
        }
    }

    @Override
    public void setSubtitle(@Nullable String lang, @Nullable CaptionListener captionListener) {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.setSubtitle(lang, captionListener);
        }
    }

    @Override
    public PlaybackInfo getMediaMeta() {
        threadGuard.check();
        // Returns null, not an empty object, until a player exists.
        return handle != null && handle.player != null ? handle.player.getMediaMeta() : null;
    }

    @Override
    public Object getExtra(String key) {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getExtra(key) : null;
    }

    @Override
    public boolean isLoading() {
        threadGuard.check();
        return (handle != null && handle.player != null && handle.player.isLoading());
    }


    @Override
    public void load(MediaSource mediaInfo) {
        if (handle != null && handle.mediaInfo.equals(mediaInfo)) {
            return;
        }
        threadGuard.check();

        timerHandler.removeCallbacksAndMessages(null);

        // drop the pending ready callback
        this.listener = null;

        if (container != null) container.onMediaLoad(mediaInfo);

        if (waitingView != null && container != null) {
            waitingView.setVisibility(View.GONE);
            container.removeView(waitingView);
        }

        if (state == PlayerState.UNPACKED) {

            // create new handle for load and perform new handle logic
            PlaybackHandle nextHandle =
                    new PlaybackHandle(mediaId, mediaInfo, settings, null, context, this);
            loadHandle(nextHandle);

        } else if (state == PlayerState.PACKED) {
            DiagUtils.logError(TAG,"Cannot load, player not ready");
        } else if (state == PlayerState.RELEASED){
            DiagUtils.logError(TAG,"released, cannot load");
        } else {
            DiagUtils.logError(TAG,"Error loading");
        }
    }

    /**
     * Stores the media id and ready callback, then loads the engine's current item if PlayerUtils
     * can turn it into a MediaSource. Any load() afterwards clears the callback, and loadHandle
     * needs the container set by the constructor.
     */
    public void initialize(String mediaId, PlayerHost.Callback listener) {
        this.mediaId = mediaId;
        this.listener = listener;
        // load the engine's current item, if any
        MediaItem currentEntry = settings.getCurrentMediaItem();
        if (currentEntry != null) {
            MediaSource mediaInfo = PlayerUtils.getInitParams(currentEntry);
            if (mediaInfo != null) {
                loadHandle(new PlaybackHandle(mediaId, mediaInfo, settings, null, context, this));
            }
        }
    }

    /**
     * Position and tracks are read only when a player exists, and tracks stay null while it is
     * loading. Volume and muted come from this class's own getters, so their fallbacks apply.
     * Returns null when there is no handle.
     */
    public PlayerSnapshot getSnapshot() {
        threadGuard.check();
        long position = 0L;
        Track[] tracks = null;
        if(handle!=null && handle.player!=null){
             position = handle.player.getCurrentPosition();
            if (!handle.player.isLoading()) {
                tracks = handle.player.getAvailableTracks();
            }
        }

        return handle != null
                ? new PlayerSnapshot(handle.mediaInfo, position, drmLevel, tracks, getVolume(), isMuted())
                : null;
    }

    @Override
    public boolean getPlayWhenReady() {
        threadGuard.check();
        // With a handle but no player yet, this falls back to the media's autoStart flag. Without
        // a handle it returns false.
        return handle != null && handle.player != null ? handle.player.getPlayWhenReady() : handle != null && handle.mediaInfo.autoStart;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public float getPlaybackSpeed() {
        threadGuard.check();
        return handle != null && handle.player != null ? handle.player.getPlaybackSpeed() : 1.0f;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        threadGuard.check();
        if (handle != null && handle.player != null) {
            handle.player.setPlaybackSpeed(speed);
        }
    }

    public boolean isReleased() {
        return state == PlayerState.RELEASED;
    }

    @Override
    public void setDrmListener(DrmListener listener) {
        threadGuard.check();
        // not applicable
    }

    public boolean isPacked() {
        return state == PlayerState.PACKED;
    }

    public void pack() {
        // The listeners are cleared before the transition, so players created later get none. This
        // happens even when the transition from RELEASED throws and is logged.
        threadGuard.check();
        listeners.clear();
        try {
            transition(PlayerState.PACKED, null);
        } catch (Exception e) {
            // just log the stack trace, nothing much else to do
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Holds one load attempt. The final fields are fixed at construction, while mediaType,
     * drmCallback, drmOptions and player stay null until onPrepared and initPlayer fill them.
     */
    private static class PlaybackHandle {
        StreamType mediaType;
        PlaybackListener.MediaSpec drmCallback;
        DownloadOptions drmOptions;

        final PlayerSnapshot config;
        final MediaSource mediaInfo;
        final PlayerSession session;
        PlaybackListener player;

        PlaybackHandle(String mediaId, MediaSource mediaInfo, Player settings, PlayerSnapshot config, Context context,
                       PlayerSession.SessionListener sessionListener) {
            this.mediaInfo = mediaInfo;
            this.config = config;
            // The download flag is computed from the engine and the media, then handed to the new
            // session.
            boolean download = DiagUtils.shouldDownload(settings, mediaInfo);

            this.session = new PlayerSession(context, mediaId, mediaInfo, config,
                    download, VdoReporter.getInstance(context), sessionListener);
        }

        void release2() {
            // Closes the session first. If a player was created, it is then stopped, released and
            // disposed in that order.
            this.session.close();
            if (player != null) {
                player.stop();
                player.release();
                player.dispose();
            }
        }
    }

}
