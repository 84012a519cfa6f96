/*
 * Drives playback on a Google Cast receiver behind the VdoPlayer interface. load() wraps the
 * MediaSource in a PlaybackSession and fetches its metadata over HTTP through MetaLoader.
 * loadMetaAndCast() then picks a delivery type, builds a MediaInfo with caption tracks and custom
 * data, and hands it to the RemoteMediaClient. The nested SessionCallback attaches or detaches
 * that client as Cast sessions start, resume, suspend or end, and its status and progress
 * callbacks feed updateState(), which maps the receiver's player state onto local state constants
 * and notifies registered PlaybackEventListeners. The current PlaybackSession doubles as the
 * request id for metadata fetches, so replies for a superseded load are dropped, and
 * tryResumeSession() reattaches to media already on the receiver by matching the encoded
 * playbackInfo stored in its custom data.
 */
package cast;

import meta.MetaLoader;
import meta.ParamCodec;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.player.VdoPlayer;

import config.PlayerConfig;

import threading.ThreadGuard;

import d6.MediaMetadataParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import v6.PlaybackInfo;
import v6.VdoErrorInfo;
import v6.PlaybackData;
import v6.Track;
import v6.OfflineSource;

import A6.CaptionListener;

import license.DrmListener;

import y6.MediaSource;
import y6.VideoSize;

import n6.DiagUtils;

public class CastVdoPlayer implements VdoPlayer {
    /**
     * Local playback states derived by mapPlayerState and updateState; the receiver never reports
     * ENDED, which is only set when an idle status follows buffering or ready.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private CastContext castContext;
    
    private SessionCallback sessionCallback;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates the
     * set; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
    private final Handler mainHandler;
    /**
     * Null while no Cast session is connected; changed only through setRemoteMediaClient, so
     * callbacks stay registered on the current client alone.
     */
    private @Nullable RemoteMediaClient remoteMediaClient;
    /**
     * Held weakly, so this player does not keep the session listener alive; it gets start() when a
     * client attaches and stop() when one detaches.
     */
    private WeakReference<Listener> listener;
    /**
     * Last state and play flag sent to listeners; updateState compares against these and notifies
     * only on change.
     */
    private int playbackState;
    private boolean playing;
    /**
     * State of the most recent load or resume; its identity also tags metadata requests so stale
     * replies can be recognised.
     */
    @Nullable private PlaybackSession loadState;
    /**
     * Replaced with the parsed track data after each metadata load, or with an empty PlaybackData
     * when building caption tracks throws.
     */
    private PlaybackData trackSelector = new PlaybackData();
    /**
     * Receives the media title after each metadata load; postValue lets it be set from whatever
     * thread the metadata callback runs on.
     */
    MutableLiveData<Object> playbackInfo = new MutableLiveData<>();
    /**
     * Receives a Boolean from syncPlaybackInfo telling whether the receiver's current media
     * carries the same encoded playbackInfo as the current load.
     */
    MutableLiveData<Object> sourceMatch = new MutableLiveData<>();
    private final ThreadGuard wakeLock;

    /**
     * Registers for session events before reading the current session, then attaches that
     * session's client if there is one. The listener set is still empty here, so state updates
     * during construction notify nobody; playbackState is then reset to IDLE and re-synced so it
     * starts from a defined value.
     */
    public CastVdoPlayer(CastContext castContext) {
        this.castContext = castContext;
        this.sessionCallback = new SessionCallback();
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());

        // Can be null; each method that uses it tests for null before calling check().
        wakeLock = ThreadGuard.get(null);

        SessionManager sessionManager = this.castContext.getSessionManager();
        sessionManager.addSessionManagerListener(sessionCallback, CastSession.class);
        CastSession currentSession = sessionManager.getCurrentCastSession();
        setRemoteMediaClient((currentSession != null) ? currentSession.getRemoteMediaClient() : null);
        playbackState = STATE_IDLE;
        updateState();
    }

    @Override
    public void selectTracks(Track[] trackArray) {
        if (wakeLock != null) wakeLock.check();
    }

    @Override
    public void setSubtitle(String key, CaptionListener callback) {

    }

    @Override
    public long getBufferedPosition() {
        if (wakeLock != null) wakeLock.check();
        return getCurrentPosition();
    }

    @Override
    public void removePlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (wakeLock != null) wakeLock.check();
        this.listeners.remove(listener);
    }

    @Override
    public boolean isLoading() {
        if (wakeLock != null) wakeLock.check();
        return false;
    }

    @Override
    public PlaybackInfo getMediaMeta() {
        // Null until loadMetaAndCast or startLoad has parsed the current load's metadata.
        if (wakeLock != null) wakeLock.check();
        return loadState != null ? loadState.metaData : null;
    }
    
    /**
     * Called at the end of every updateState. Posts nothing when there is no client, no media
     * session, no media info or no current load. A receiver without custom data yields null, which
     * never equals the local string, so false is posted.
     */
    void syncPlaybackInfo() {
        if(remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                final JSONObject customData = mediaInfo.getCustomData();
                final String playbackInfoStr = customData != null ? customData.optString("playbackInfo") : null;
                if(loadState != null) {
                    sourceMatch.postValue(loadState.params.playbackInfo.equals(playbackInfoStr));
                }
            }
        }
    }
    
    @Override
    public void setPlaybackSpeed(float speed) {
        if (wakeLock != null) wakeLock.check();
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void prepare() {

    }

    @Override
    public float getPlaybackSpeed() {
        if (wakeLock != null) wakeLock.check();
        return 1.0f;
    }

    @Override
    public boolean getPlayWhenReady() {
        if (wakeLock != null) wakeLock.check();
        return this.playing;
    }

    @Override
    public void reset() {

    }

    public MutableLiveData<Object> getPlaybackInfo() {
        return playbackInfo;
    }

    @Override
    public Track[] getAvailableTracks() {
        if (wakeLock != null) wakeLock.check();
        return new Track[0];
    }

    public boolean hasSession() {
        if (wakeLock != null) wakeLock.check();
        return remoteMediaClient != null;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Sends play or pause to the receiver; the playing flag is not changed here but later by
        // updateState when the receiver's status arrives. Without a client the call does nothing.
        if (wakeLock != null) wakeLock.check();
        if(remoteMediaClient != null) {
            if(playWhenReady)
                remoteMediaClient.play();
            else
                remoteMediaClient.pause();
        }
    }

    @Override
    public int getPlaybackState() {
        if (wakeLock != null) wakeLock.check();
        return playbackState;
    }

    /**
     * True when the receiver has a media session and its player is either not idle or idle for a
     * reason other than finishing. For example, paused gives true, while idle after the item
     * finished gives false.
     */
    public boolean isPlayingMedia() {
        return remoteMediaClient != null && remoteMediaClient.hasMediaSession() &&
                (remoteMediaClient.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_IDLE
                || remoteMediaClient.getMediaStatus().getIdleReason() != MediaStatus.IDLE_REASON_FINISHED);
    }

    /**
     * Resumes only when the receiver's custom data holds the same encoded playbackInfo as params,
     * the value buildMediaInfo stored under that key. On a match, startLoad reparses the metadata
     * JSON the receiver kept under meta, so no new metadata fetch is made. Returns false and
     * leaves loadState alone when there is no client, media session or media info, or when the
     * strings differ.
     */
    public boolean tryResumeSession(MediaSource params) {
        if (wakeLock != null) wakeLock.check();
        boolean canResume = false;
        String meta = null;
        if(remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                final JSONObject customData = mediaInfo.getCustomData();
                final String remotePlaybackInfoStr = customData != null ? customData.optString("playbackInfo") : null;
                meta = customData != null ? customData.optString("meta") : null;
                canResume = params.playbackInfo.equals(remotePlaybackInfoStr);
            }
        }
        if(canResume)
            startLoad(params, meta);
        return canResume;
    }

    public void setSessionListener(Listener listener) {
        if (wakeLock != null) wakeLock.check();
        this.listener = new WeakReference<Listener>(listener);
    }

    @Override
    public boolean isSeeking() {
        if (wakeLock != null) wakeLock.check();
        return false;
    }

    @Override
    public void seekTo(long position) {
        // Position is in milliseconds, as the Cast seek options expect; the request is dropped
        // when there is no media status, which includes having no client.
        if (wakeLock != null) wakeLock.check();
        if(getMediaStatus() != null) {
            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
                    .setPosition(position).build();
            remoteMediaClient.seek(seekOptions);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Uses the receiver's approximate position while a client exists; after the client is
        // dropped it falls back to the last progress onProgressUpdated stored in loadState, and to
        // 0 when nothing was loaded.
        if (wakeLock != null) wakeLock.check();
        return remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() :
                (loadState != null ? loadState.position : 0);
    }

    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    @Override
    public PlaybackData getPlaybackData() {
        return trackSelector;
    }

    @Override
    public long getDuration() {
        // Same fallback order as getCurrentPosition, using the duration stored by
        // onProgressUpdated.
        if (wakeLock != null) wakeLock.check();
        return remoteMediaClient != null ? remoteMediaClient.getStreamDuration() :
                (loadState != null ? loadState.duration : 0);
    }

    @Override
    public void release() {
        // Detaches the callbacks from the session manager and the current client and drops the
        // session listener; the client reference itself stays set.
        if (wakeLock != null) wakeLock.check();
        SessionManager sessionManager = castContext.getSessionManager();
        sessionManager.removeSessionManagerListener(sessionCallback, CastSession.class);
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(sessionCallback);
            remoteMediaClient.removeProgressListener(sessionCallback);
        }
        sessionCallback = null;
        listener = null;
        // a metadata reply that comes after release loads nothing on the receiver
        if (metaLoader != null) metaLoader.cancel();
    }

    @Override
    public VideoSize getVideoSize() {
        return null;
    }

    @Override
    public void stop() {
        if (wakeLock != null) wakeLock.check();
        // Setting IDLE locally before the receiver reports means that an idle status arriving next
        // maps to IDLE rather than ENDED, so onMediaEnded is not sent for a stop.
        playbackState = STATE_IDLE;
        if(remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    @Override
    public void setConfig(PlayerConfig config) {
    }

    @Override
    public void addPlaybackEventListener(VdoPlayer.PlaybackEventListener listener) {
        if (wakeLock != null) wakeLock.check();
        listeners.add(listener);
    }

    @Override
    public void load(MediaSource params) {
        // Without a client the request is only logged and loadState keeps its previous value.
        // Otherwise a new PlaybackSession replaces loadState, which makes any metadata reply for
        // the previous one be ignored, and the fetch starts.
        if (wakeLock != null) wakeLock.check();
        if(remoteMediaClient != null) {
            loadState = new PlaybackSession(params);
            fetchMetaData(loadState);
        } else
            Log.w("CastVdoPlayer", "Cannot load, cast session not available");
    }

    @Override
    public Object getExtra(String type) {
        if (wakeLock != null) wakeLock.check();
        return null;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        // Requires both an unpaused receiver and the READY state, so a buffering receiver counts
        // as not playing.
        return playing && playbackState == STATE_READY;
    }

    @Override
    public boolean isBuffering() {
        return playbackState == STATE_BUFFERING;
    }

    @Override
    public float getVolume() {
        // Reads the session's device volume, a double narrowed to float; 0 when no session is
        // connected.
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null ? (float) session.getVolume() : 0f;
    }

    @Override
    public void setVolume(float volume) {
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null) session.setVolume(volume);
    }

    @Override
    public boolean isMuted() {
        // Only exactly zero volume counts as muted; setMuted(false) sets volume 1, not the level
        // held before muting.
        return getVolume() == 0f;
    }

    @Override
    public void setMuted(boolean muted) {
        setVolume(muted ? 0f : 1f);
    }

    /** The receiver fetches its own licenses, so there are no DRM events here. */
    @Override
    public void setDrmListener(DrmListener listener) {
    }

    @Override
    public Track[] getSelectedTracks() {
        if (wakeLock != null) wakeLock.check();
        return new Track[0];
    }

    /**
     * Loader for the pending metadata request; each fetch cancels the previous one before
     * replacing it.
     */
    private MetaLoader metaLoader;

    private MetaLoader.Callback metaCallback = new MetaLoader.Callback() {
        @Override
        public void onResponse(Object requestId, int responseCode, String data) {
            // Drops replies tagged with a PlaybackSession other than the current loadState, and
            // replies arriving after the client was lost, since loadMetaAndCast sends the load
            // through the client.
            if (loadState != requestId || remoteMediaClient == null) {
                return;
            }
            loadMetaAndCast(data);
        }

        @Override
        public void onFailure(Object requestId, int responseCode, String data, Throwable error) {
            // Stale failures are ignored the same way; no client is needed here because only
            // listeners are told.
            if (loadState != requestId) {
                return;
            }
            Log.e("CastVdoPlayer", "not received " + (error != null ? error.toString() : ""));
            final MediaSource params = ((PlaybackSession) requestId).params;
            // A 4xx status gives 5122 and a 5xx status gives 5123; for other statuses an
            // IOException gives 5124 and anything else 5120. For example a 404 gives 5122, and a
            // status of 302 with an IOException gives 5124.
            final int code = (responseCode >= 400 && responseCode < 500) ? 5122 :
                    ((responseCode >= 500 && responseCode < 600) ? 5123 :
                            (error instanceof IOException ? 5124 : 5120));
            final VdoErrorInfo playerError = new VdoErrorInfo(code, "error getting meta data", responseCode);
            // Listeners are called on the main thread through the handler.
            mainHandler.post(() -> dispatchError(params, playerError));
        }

        private void dispatchError(MediaSource params, VdoErrorInfo error) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onError(params, error);
            }
        }
    };

    /**
     * Per-load state: the source, its parsed metadata, whether onLoaded has been sent, and the
     * last progress and duration reported by the receiver in milliseconds.
     */
    private static final class PlaybackSession {
        final MediaSource params;
        @Nullable PlaybackInfo metaData;
        boolean ready;
        long duration;
        long position;
        PlaybackSession(MediaSource params) {
            this.params = params;
        }
    }

    /**
     * Runs on every receiver status update and whenever a client attaches. It first sends onLoaded
     * once per PlaybackSession, the first time the receiver reports playing or paused, and marks
     * the session ready. It then maps the receiver state, promotes idle to ENDED as below, and
     * notifies state listeners only when the state or play flag changed.
     */
    public void updateState() {
        if(remoteMediaClient == null) {
            return;
        }
        final int realPlaybackState = remoteMediaClient.getPlayerState();
        if(loadState != null && !loadState.ready && (realPlaybackState == MediaStatus.PLAYER_STATE_PLAYING
                || realPlaybackState == MediaStatus.PLAYER_STATE_PAUSED)) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onLoaded(loadState.params);
            }
            loadState.ready = true;
        }
        int newState = mapPlayerState(remoteMediaClient);
        // going idle after buffering or playing means playback has finished
        if(newState == STATE_IDLE && (playbackState == STATE_BUFFERING || playbackState == STATE_READY))
            newState = STATE_ENDED;

        // onMediaEnded fires once per finish: on the next idle status playbackState is already
        // ENDED, so it maps to IDLE. Example: READY followed by receiver idle gives ENDED and
        // onMediaEnded; a further idle status gives IDLE without onMediaEnded.
        if(loadState != null && newState == STATE_ENDED) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onMediaEnded(loadState.params);
            }
        }

        // The play flag comes only from the receiver's pause flag; isPlaying additionally requires
        // READY.
        boolean newPlaying = !remoteMediaClient.isPaused();
        if (playbackState != newState || playing != newPlaying) {
            playbackState = newState;
            playing = newPlaying;
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onPlayerStateChanged(playing, playbackState);
            }
        }
        syncPlaybackInfo();
    }

    /**
     * Turns the fetched metadata JSON into a Cast load request in stages. Failures in the parse
     * stage report 3104 and in the source stage 3105, and a missing supported delivery type
     * reports 1220; all three stop the load and notify on the main thread. Failures while building
     * caption tracks only reset trackSelector, and the load goes on.
     */
    private void loadMetaAndCast(String metaData) {
        if(loadState == null) {
            return;
        }
        String deliveryType;
        String drmData;
        String sourceUrl;
        String title;
        String[] posterUrls;
        try {
            // Delivery type and parsed metadata come from the same JSON; loadState.metaData is set
            // here, before any later stage can fail.
            deliveryType = detectDeliveryType(metaData);
            loadState.metaData = ParamCodec.parseMeta(metaData, loadState.params);
        }catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));

            VdoErrorInfo error = buildError(e, 3104);
            mainHandler.post(() -> notifyParseError(error));
            return;
        }
        
        if(deliveryType == null) {
            Log.e("CastVdoPlayer", "not supported");
            mainHandler.post(this::notifyNoSupportedFormat);
            return;
        }

        try {
            final Pair<String, String> sourceInfo = resolveSource(metaData, deliveryType, loadState.params);
            sourceUrl = sourceInfo.first;
            drmData = sourceInfo.second;
            title = new MediaMetadataParser(metaData).getTitle();
            posterUrls = new MediaMetadataParser(metaData).getPosterUrls();
        }catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));

            VdoErrorInfo error = buildError(e, 3105);
            mainHandler.post(() -> notifyDeliveryError(error));
            return;
        }

        ArrayList<MediaTrack> mediaTracks = new ArrayList<>();
        // A one-element array where 0 marks no choice yet, since caption ids start at 1.
        long[] activeTrackIds = new long[1];
        try {
            MediaMetadataParser metaParser = new MediaMetadataParser(metaData);
            PlaybackData trackSelector = metaParser.getPlaybackData(loadState.params.otp, loadState.params.playbackInfo);
            List<OfflineSource> castTracks = new ArrayList<>();
            metaParser.loadCaptionTracks(castTracks);

            final String lang = loadState.params.language;
            // With no language requested, the caption that DiagUtils.findOfflineSource returns
            // from the list is the fallback choice; with a language requested there is no
            // fallback.
            final OfflineSource preferredAudio = lang != null ? null : DiagUtils.findOfflineSource(null, castTracks);
            // Caption ids are odd numbers starting at 1 and stepping by 2: three tracks get ids 1,
            // 3 and 5, and if the requested language matches the second track the active id is 3.
            int trackIdx = 1;
            int preferredIdx = -1;
            for (OfflineSource track : castTracks) {
                // The loop keeps assigning, so a later track in the requested language overrides
                // an earlier match.
                if (lang != null && lang.equals(track.getLanguage())) {
                    activeTrackIds[0] = trackIdx;
                } else if (track.equals(preferredAudio)) {
                    preferredIdx = trackIdx;
                }
                MediaTrack mediaTrack = new MediaTrack.Builder(trackIdx, MediaTrack.TYPE_TEXT)
                        .setContentId(track.getUrl())
                        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                        .setName(track.getLabel())
                        .setLanguage(track.getLanguage())
                        .build();
                mediaTracks.add(mediaTrack);
                trackIdx += 2;
            }
            // No language match: use the fallback track's id if one was found, otherwise pass null
            // active ids.
            if (activeTrackIds[0] == 0) {
                if (preferredIdx != -1)
                    activeTrackIds[0] = preferredIdx;
                else
                    activeTrackIds = null;
            }
            // Committed only after every caption track has been built.
            this.trackSelector = trackSelector;
        }catch (Exception e) {
            DiagUtils.logError("CastVdoPlayer", Log.getStackTraceString(e));
            this.trackSelector = new PlaybackData();
        }

        playbackInfo.postValue(title);

        // Autoplay and start position come from the MediaSource; the custom data carries
        // playbackInfo and the raw metadata for a later tryResumeSession.
        MediaInfo finalMediaInfo = buildMediaInfo(sourceUrl, drmData, deliveryType, title, posterUrls, loadState.params.playbackInfo, metaData, mediaTracks);
        MediaLoadRequestData requestData = new MediaLoadRequestData.Builder()
                .setMediaInfo(finalMediaInfo)
                .setActiveTrackIds(activeTrackIds)
                .setAutoplay(loadState.params.autoStart)
                .setCurrentTime(loadState.params.defaultResumeMs)
                .build();
        remoteMediaClient.load(requestData);
    }

    /**
     * Uses the exception message, or a fixed text when it is null or empty; the response code is
     * -1 because no HTTP status applies.
     */
    private static VdoErrorInfo buildError(Exception e, int code) {
        String message = e.getMessage();
        if(message == null || message.length() == 0)
            message = "meta data in bad format";
        return new VdoErrorInfo(code, message, -1);
    }

    @Nullable
    private static String detectDeliveryType(String metaData) throws JSONException {
        String deliveryType = null;
        MediaMetadataParser metaDataParser = new MediaMetadataParser(metaData);
        String[] deliveryTypes = metaDataParser.getTypes();
        Log.d("CastVdoPlayer", Arrays.toString(deliveryTypes));
        for (String type : deliveryTypes) {
            if ("dash".equals(type)) {
                try {
                    if(metaDataParser.getLicenseToken() != null) {
                        deliveryType = "dash";
                        break;
                    }
                } catch (JSONException je) { /* try next */ }
            } else if ("hlse".equals(type)) {
                deliveryType = "hlse";
                break;
            }
        }
        return deliveryType;
    }

    /**
     * An encoding failure reports 4101 on the main thread and starts no request. Otherwise any
     * pending request is cancelled and a new one goes to META_API plus the encoded playbackInfo,
     * tagged with the session so metaCallback can recognise stale replies.
     */
    private void fetchMetaData(PlaybackSession playbackSession) {
        String encodedParams;
        try {
            MediaSource params = playbackSession.params;
            encodedParams = ParamCodec.encodeForUrl(params.playbackInfo);
        }catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            mainHandler.post(() -> notifyInitParamsInvalid(playbackSession));
            return;
        }

        if(metaLoader != null)
            metaLoader.cancel();
        metaLoader = new MetaLoader();
        String requestUrl = META_API + encodedParams;
        metaLoader.fetch(requestUrl, playbackSession, metaCallback);
    }

    private void notifyInitParamsInvalid(PlaybackSession playbackSession) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
            listener.onError(playbackSession.params, new VdoErrorInfo(4101, "init params invalid", -1));
        }
    }

    /**
     * These error helpers report against the current loadState's source and send nothing when
     * loadState is null.
     */
    private void notifyParseError(VdoErrorInfo error) {
        if(loadState != null) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onError(loadState.params, error);
            }
        }
    }

    private void notifyDeliveryError(VdoErrorInfo error) {
        if(loadState != null) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onError(loadState.params, error);
            }
        }
    }

    private void notifyNoSupportedFormat() {
        if (loadState != null) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onError(loadState.params, new VdoErrorInfo(1220,
                        "no supported media delivery format available", -1));
            }
        }
    }

    private void notifyLoadError(VdoErrorInfo error) {
        if(loadState != null) {
            for (VdoPlayer.PlaybackEventListener listener : listeners) {
                listener.onError(loadState.params, error);
            }
        }
    }

    /**
     * Base address for metadata requests; the encoded playbackInfo is appended directly, so it
     * must already be URL-encoded.
     */
    private static final String META_API = "https://dev.video-host.example/api/meta/";

    /**
     * For dash, returns the manifest URL plus a license URL built from the token and the client
     * init params; for hlse, returns its URL with null license data. loadMetaAndCast passes only
     * types detectDeliveryType returns, so the exception branch is not reached from there.
     */
    private static Pair<String, String> resolveSource(String metaData, String deliveryType, MediaSource params) throws UnsupportedEncodingException, JSONException {
        MediaMetadataParser metaDataParser = new MediaMetadataParser(metaData);
        String source = null;
        String drmData = null;
        if("dash".equals(deliveryType)) {
            final String openingAuthToken = metaDataParser.getLicenseToken();
            final String[] clientInitParams = ParamCodec.getClientInitParams(params);
            drmData = ParamCodec.buildLicenseUrl(openingAuthToken, clientInitParams);
            source = metaDataParser.getUrl(deliveryType);
        }else if("hlse".equals(deliveryType)) {
            source = metaDataParser.getUrl(deliveryType);
        } else {
            throw new IllegalArgumentException();
        }
        return Pair.create(source, drmData);
    }

    /**
     * The custom data keys are the ones tryResumeSession and syncPlaybackInfo read back from the
     * receiver, and licenseUrl is added only when license data exists. Only the first poster URL
     * becomes the image, and the stream is marked buffered, matching isLive() returning false.
     */
    private static MediaInfo buildMediaInfo(String source, @Nullable String licenseUrl, String deliveryType,
                                            String title, String[] posterUrls, String encodedPlaybackInfo, String metaData, ArrayList<MediaTrack> mediaTracks) {
        final JSONObject customData = new JSONObject();
        try {
            customData.put("playbackInfo", encodedPlaybackInfo);
            customData.put("meta", metaData);
            if(licenseUrl != null)
                customData.put("licenseUrl", licenseUrl);
        }catch (JSONException ignored) { }

        String contentType;
        if("dash".equals(deliveryType)) {
            contentType = "application/dash+xml";
        } else if("hlse".equals(deliveryType)) {
            contentType = "application/x-mpegURL";
        } else {
            throw new IllegalArgumentException();
        }

        MediaMetadata mediaMetadata = new MediaMetadata(1);
        if(posterUrls != null && posterUrls.length > 0) {
            mediaMetadata.addImage(new WebImage(Uri.parse(posterUrls[0])));
        }
        mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        return new MediaInfo.Builder(source)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMediaTracks(mediaTracks)
                .setMetadata(mediaMetadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * Requires a client, which tryResumeSession ensures. Instead of sending a load, it asks the
     * receiver for status; the reply reaches updateState, which sees the new session not yet ready
     * and sends onLoaded if the receiver is playing or paused. A parse failure reports 3103 and
     * leaves the new, unparsed session as loadState.
     */
    private void startLoad(MediaSource params, String metaData) {
        loadState = new PlaybackSession(params);
        try {
            loadState.metaData = ParamCodec.parseMeta(metaData, loadState.params);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            Log.e("CastVdoPlayer", Log.getStackTraceString(e));
            VdoErrorInfo error = buildError(e, 3103);
            mainHandler.post(() -> notifyLoadError(error));
            return;
        }
        
        remoteMediaClient.requestStatus();
    }

    private @Nullable MediaStatus getMediaStatus() {
        return remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    }

    /**
     * Buffering maps to BUFFERING and playing or paused to READY; idle and every other value, such
     * as loading or unknown, map to IDLE.
     */
    private static int mapPlayerState(RemoteMediaClient remoteMediaClient) {
        int playerState = remoteMediaClient.getPlayerState();
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return STATE_BUFFERING;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_PAUSED:
                return STATE_READY;
            default:
                return STATE_IDLE;
        }
    }


    /**
     * Passing the current client again does nothing, which avoids registering callbacks twice. The
     * old client loses both callbacks before the new one gets them, with progress requested every
     * 1000 ms. Attaching runs updateState at once, so the state reflects the receiver before the
     * Listener's start() is called; detaching only calls stop() and leaves playbackState as it
     * was.
     */
    private void setRemoteMediaClient(@Nullable RemoteMediaClient remoteMediaClient) {
        if(this.remoteMediaClient == remoteMediaClient)
            return;
        if(this.remoteMediaClient != null) {
            this.remoteMediaClient.unregisterCallback(sessionCallback);
            this.remoteMediaClient.removeProgressListener(sessionCallback);
        }
        this.remoteMediaClient = remoteMediaClient;
        if(remoteMediaClient != null) {
            remoteMediaClient.registerCallback(sessionCallback);
            remoteMediaClient.addProgressListener(sessionCallback, 1000);
            updateState();
            if(listener != null && listener.get() != null) {
                listener.get().start();
            }

        } else {
            if(listener != null && listener.get() != null) {
                listener.get().stop();
            }
        }
    }

    /**
     * One object serves as session listener, media status callback and progress listener. Started
     * and resumed sessions attach their client, ended and suspended sessions detach it, and the
     * other session events only log or do nothing.
     */
    private final class SessionCallback extends RemoteMediaClient.Callback implements SessionManagerListener, RemoteMediaClient.ProgressListener {
        @Override
        public void onAdBreakStatusUpdated() { }

        @Override
        public void onMetadataUpdated() { }

        @Override
        public void onPreloadStatusUpdated() { }

        @Override
        public void onQueueStatusUpdated() { }

        @Override
        public void onSendingRemoteMediaRequest() { }

        @Override
        public void onStatusUpdated() {
            // Every receiver status change funnels into updateState.
            updateState();
        }

        @Override
        public void onSessionEnding(Session session) {
            onEnding((CastSession)session);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            onEnded((CastSession)session, error);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            onResuming((CastSession)session, sessionId);
        }

        @Override
        public void onSessionResumed(Session session, boolean bool) {
            onResumed((CastSession)session, bool);
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            onResumeFailed((CastSession)session, error);
        }

        @Override
        public void onSessionStarting(Session session) {
            onStarting((CastSession)session);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            onStarted((CastSession)session, sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            onStartFailed((CastSession)session, error);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            onSuspended((CastSession)session, reason);
        }

        public void onEnding(CastSession session) {
            Log.e("CastVdoPlayer", "Session Ended " + session.getSessionId());
        }

        public void onEnded(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session Ended " + session.getSessionId());
            setRemoteMediaClient(null);
        }

        public void onResuming(CastSession session, String sessionId) {

        }

        public void onResumed(CastSession session, boolean bool) {
            setRemoteMediaClient(session.getRemoteMediaClient());
        }

        public void onResumeFailed(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session resume failed. Error code " + error);
        }

        public void onStarting(CastSession session) {

        }

        public void onStarted(CastSession session, String sessionId) {
            setRemoteMediaClient(session.getRemoteMediaClient());
        }

        public void onStartFailed(CastSession session, int error) {
            Log.e("CastVdoPlayer", "Session start failed. Error code " + error);
        }

        public void onSuspended(CastSession session, int reason) {
            // A suspended session drops the client as well; onResumed reattaches it if the session
            // comes back.
            setRemoteMediaClient(null);
        }

        @Override
        public void onProgressUpdated(long progress, long duration) {
            if(loadState != null) {
                loadState.position = progress;
                loadState.duration = duration;
                for (VdoPlayer.PlaybackEventListener listener : listeners) {
                    listener.onProgress(progress);
                }
            }
        }
    }

}
