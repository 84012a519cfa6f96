/*
 * Embeds a player fragment in a Flutter platform view and links it to the Flutter side over two
 * per-view channels whose names end in the view id. Calls from Flutter arrive in onMethodCall and
 * are forwarded to the player. Player and fragment callbacks go back either as named calls on
 * channel or as event maps on eventSink. The fragment is added only once its container frame is
 * attached to a window and the host is a FragmentActivity, while the player reference arrives
 * later through e(); until then incoming calls are dropped. When controls are hidden, the view
 * also owns a media session and audio focus, keeps both in step with play and pause, and releases
 * them in b().
 */
package playerview;

import app.player.ui.FullscreenListener;

import Z6.k_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.A_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class PlayerUiPlatformView implements PlatformView,  k_2.c_2, com.ralronia.aegis.player.a_2.a_3,
        com.ralronia.aegis.player.b_2.a_2, FullscreenListener {
    private static final String TAG = "VdoPlayerUiPlatformView";

    /**
     * Added to the Flutter view id to form the container's Android id, so view id 2 gives frame id
     * 32; it is never reassigned.
     */
    private static int viewIdBase = 30;

    private final int viewId;
    /**
     * Used both as the container's id and as the target id when the fragment is added in
     * attachFragment, so the two must match.
     */
    final int frameId;
    private final Activity activity;

    private final LinearLayout layout;

    /**
     * Set to null in b(); after that, the fullscreen, back-press and resize calls in onMethodCall
     * are skipped.
     */
    PlayerUiFragment fragment;
    private k_2 channel;
    private Z6.d_2 eventChannel;
    /**
     * Set when the Flutter side starts listening on the events channel and cleared when it
     * cancels; every emitter checks it for null, so events are dropped while nobody listens.
     */
    private Z6.d_2.b_2 eventSink;

    private final Context context;
    // store pending result while the load attempt is in progress
    private k_2.d_2 pendingResult;

    /**
     * Fixed at construction; false, which is also the default when the argument is missing, makes
     * this view handle the media session and audio focus itself.
     */
    private final boolean showControls;
    // non null only when player ui is available
    private com.ralronia.aegis.player.b_2 player;
    private final double aspectRatio;

    /**
     * Read back with get() each time audio focus is requested or abandoned.
     */
    private final WeakReference audioManagerRef;

    // Media session for the player
    private MediaSessionCompat mediaSession;

    /**
     * Reads the view arguments, builds the layout and frame container, defers adding the fragment
     * until the frame reaches a window, and registers per-view handlers on both channels.
     */
    PlayerUiPlatformView(Context context, int viewId, Z6.c_2 messenger, Map args,
                            Activity activity) {
        this.activity = activity;
        this.context = context;
        this.viewId = viewId;

        boolean showControls = false;
        if (args != null && args.containsKey("showControls")) {
            // The value must be a Boolean, or the cast throws.
            showControls = (boolean) args.get("showControls");
        }
        this.showControls = showControls;
        // Null args or a missing key fall back to 16/9, about 1.778; a value that is present must
        // be a Double, or the cast throws.
        this.aspectRatio = args != null && args.containsKey(
                "aspectRatio") ? (double) args.get(
                "aspectRatio") : (double) (16f / 9f);

        this.layout = new LinearLayout(context);
        this.layout.setClickable(false);
        this.layout.setGravity(Gravity.CENTER);

        this.fragment = new PlayerUiFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showControls", showControls);
        // The fragment receives the same showControls flag through a bundle.
        fragment.c2(bundle);

        FrameLayout container = new FrameLayout(context);
        // Keeps the device screen on while this container is visible.
        container.setKeepScreenOn(true);

        this.frameId = viewIdBase + viewId;
        // The fragment is later placed into this container by id, so the id must be set before the
        // container is attached.
        container.setId(frameId);

        layout.addView(container);

        // attach fragment later
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Runs on every attach to a window, so a view that is detached and reattached
                // repeats the whole attach sequence.
                attachFragment();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });

        // The view id suffix gives each platform view its own channel, so view 3 listens on
        // "com.ralronia.flutter.vdoplayer_3".
        String channelId = "com.ralronia.flutter.vdoplayer_" + viewId;
        channel = new k_2(messenger, channelId);
        // Registers this object as the handler, so onMethodCall receives this view's calls until
        // b() clears it.
        channel.e(this);

        final String eventsChannelId =
                "com.ralronia.flutter.vdoplayer.events_" + viewId;
        (eventChannel = new Z6.d_2(messenger, eventsChannelId))
                .d(new Z6.d_2.d_3() {
                    @Override
                    public void b(Object arguments, Z6.d_2.b_2 events) {
                        // Keeps the sink that all later events are pushed into.
                        eventSink = events;
                    }

                    @Override
                    public void c(Object arguments) {
                        eventSink = null;
                    }
                });

        // Gets the audio manager from the activity's base context, so the activity must not be
        // null when the constructor runs.
        AudioManager audioManager = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        audioManagerRef = new WeakReference(audioManager);
    }

    /**
     * Hands the fragment to the activity's support fragment manager under frameId, wires this
     * object in as its listener, and registers the picture-in-picture listener. Any other activity
     * type gets no fragment and receives an onPlatformException instead.
     */
    private void attachFragment() {
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().p()
                    .n(frameId, fragment, "VdoPlayerUIFragment")
                    .h();  // commit
            // fragment is non-null here, so this always sends onFullscreenAction with false.
            notifyFullscreenExit();
            fragment.setPlayerUiListener(this);
            fragment.setFullscreenListener(this);
            fragment.setPlaybackSpeed((float) aspectRatio);
            ((FragmentActivity)activity).G(pictureInPictureListener);
        } else {
            // Kept as the class name in the message if the lookup below fails.
            String requiredClass = "FlutterFragmentActivity";
            try {
                // loading the class by name also initializes it
                requiredClass = Class.forName(FlutterFragmentActivity.class.getName()).getSimpleName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            String error = activity.getClass().getSimpleName() +
                    " is not a subclass of " + requiredClass +
                    ", try extending from " + requiredClass + " instead";
            Log.e(TAG, error);
            v6.d_2 playerError = new v6.d_2(-101, error, -1);
            Map<String, Object> data = new HashMap<>();
            data.put("errorDescription", PlayerValueCodec.encodeError(playerError));
            // Reported through channel, since without a fragment no player will ever reach e().
            channel.c("onPlatformException", data);
        }
    }

    /**
     * Sends a load failure twice: as onLoadError on channel with the embed info, and as a plain
     * onError event on eventSink without it.
     */
    @Override
    public void A(y6.b_2 embedInfo, v6.d_2 error) {
        Log.e(TAG, "onLoadError " + error);
        Map<String, Object> data = new HashMap<>();
        data.put("embedInfo", EmbedInfoMapper.toMap(embedInfo));
        data.put("errorDescription", PlayerValueCodec.encodeError(error));
        channel.c("onLoadError", data);

        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onError");
            event.put("errorDescription", PlayerValueCodec.encodeError(error));
            eventSink.a(event);
        }
    }

    @Override
    public boolean a(boolean fullscreen) {
        channel.c("onFullscreenAction", fullscreen);
        // ask 'not to' perform fullscreen action.
        //  Let Flutter/Dart code take care of excluding player ui and switching to fullscreen mode
        return false;
    }

    /**
     * Disposal: stops the player only in the default playback mode, removes the fragment, releases
     * the audio focus and media session when this view owns them, and unregisters every listener
     * it registered.
     */
    @Override
    public void b() {
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(
                        "com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
        // Null when the key is absent; the string is interpreted by
        // PlayerPlugin.parsePlaybackMode.
        String pbModeStr = sharedPrefs.getString("vdoPlaybackMode", null);

        // Without a FragmentActivity the fragment was never attached, so there is nothing to remove.
        if (fragment != null && activity instanceof FragmentActivity) {
            // In any non-default mode the player is left running after the view is disposed.
            if (player != null
                    && com.ralronia.aegis.player.f_2.b_2.DEFAULT
                    == PlayerPlugin.parsePlaybackMode(pbModeStr)
            ) {
                player.stop();  // call this when disposing the view.
            }
            // also release the fragment view
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // When fragmentManager.J0() is true the removal is skipped. Otherwise the fragment is
            // looked up again by fragment.f0(), and requireNonNull throws if the manager no longer
            // holds it.
            if (!fragmentManager.J0()) {
                Fragment viewFragment = fragmentManager.j0(fragment.f0());
                fragmentManager.p().l(Objects.requireNonNull(viewFragment)).g();
            }
            fragment = null;
        }

        // The same showControls flag that gates the focus requests in p() also gates the release
        // here.
        if(!showControls && audioManagerRef!=null) {
            AudioManager audioManager = (AudioManager) this.audioManagerRef.get();
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        if(!showControls && mediaSession != null) {
            mediaSession.g();
        }
        // Removes the listener that attachFragment added, using the same field instance.
        if(activity instanceof FragmentActivity) {
            ((FragmentActivity)activity).L(pictureInPictureListener);
        }
        // the view's channels stop reaching it once it is disposed
        channel.e(null);
        // Detaching both handlers means later channel traffic no longer reaches this disposed
        // view.
        eventChannel.d(null);
    }

    @Override
    public void onFlutterViewAttached(View v) {
        PlatformView.super.onFlutterViewAttached(v);
    }

    @Override
    public void d() {
        PlatformView.super.d();
    }

    /**
     * Called once the player exists. It stores the player, subscribes this object to it through
     * u(this), and tells Flutter the view id. The media session is created only now because its
     * callback needs the player.
     */
    @Override
    public void e(com.ralronia.aegis.player.a_2 playerManager,
                                    com.ralronia.aegis.player.b_2 player,
                                    boolean playWhenReady) {
        this.player = player;
        player.u(this);
        channel.c("onPlatformPlayerCreated", viewId);

        if(!showControls) {
            initMediaSession();
        }
    }

    @Override
    public void f(com.ralronia.aegis.player.a_2 playerManager,
                                   v6.d_2 error) {

    }

    @Override
    public void g() {
        PlatformView.super.g();
    }

    @Override
    public void h() {

    }

    @Override
    public void i() {
        PlatformView.super.i();
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void onMethodCall(Z6.j_2 call, k_2.d_2 result) {
        // Calls arriving before e() are dropped without any reply on result.
        if (player == null) {
            // no method calls expected if player ui is not available
            return;
        }

        switch (call.a) {
            case "load": {
                Map<String, Object> data = (Map<String, Object>) call.b;
                // With restore true, no new embed info is loaded, but the call still waits for the
                // next onLoaded to answer.
                boolean restore = (boolean)data.get("restore");
                if(!restore) {
                    Map<String, Object> embedInfoMap = (Map<String, Object>)data.get("embedInfo");
                    y6.b_2 embedInfo = new EmbedInfoParser(embedInfoMap).parse();
                    player.v(embedInfo);
                }

                // Answered in y() once loading finishes; a second load before then replaces the
                // stored result.
                pendingResult = result;
                break;
            }
            case "setPlayWhenReady":
                player.i((Boolean) call.b);
                break;
            case "getPlayWhenReady":
                result.a(player.f());
                break;
            case "getDuration":
                result.a(player.r());
                break;
            case "seek":
                player.m((int)call.b);
                result.a(null);
                break;
            case "getPlaybackAndBufferedPositions":
                Map<String, Object> posMap = new HashMap<>();
                // Negative positions are reported as 0, so -1 becomes 0.
                long pos = player.o();
                long bpos = player.D();
                posMap.put("position", pos < 0 ? 0 : pos);
                posMap.put("bufferedPosition", bpos < 0 ? 0 : bpos);
                result.a(posMap);
                break;
            case "setAdaptive":
                player.B(new v6.h_2[] {v6.h_2.m});
                result.a(null);
                break;
            case "getPlaybackProperty":
                String propertyName = (String)call.b;
                result.a(player.y(propertyName));
                break;
            case "onBackPressed":
                if (fragment != null)
                    fragment.exitFullscreenIfNeeded();
                break;
            case "enterFullScreen":
                if (fragment != null) {
                    fragment.enterFullscreen();
                    result.a(null);
                }
                break;
            case "exitFullScreen":
                if (fragment != null) {
                    fragment.exitFullscreen();
                    result.a(null);
                }
                break;
            case "setResizeMode":
                if(fragment != null) {
                    // The name is mapped to an integer by parseResizeMode before being passed on.
                    fragment.setPlayerPanelVisibility(parseResizeMode((String) call.b));
                }
                break;

            case "packUp":
                result.a(null);
                break;
            case "setAudioTrack":
                // Audio and video both go through the same index lookup in selectTrack.
                selectTrack((int)call.b);
                result.a(null);
                break;
            case "setVideoTrack":
                selectTrack((int)call.b);
                result.a(null);
                break;
            case "setSubtitleLanguage":
                boolean selected = selectSubtitleTrack((String)call.b);
                result.a(selected);
                break;
            case "setPlaybackSpeed":
                // The argument must arrive as a Double; it is narrowed to float for the player.
                double value = (double)call.b;
                player.a((float)value);
                result.a(null);
                break;
            case "stop":
                result.a(null);
                break;

            default:
                // Names that match no case fall through to result.c().
                result.c();
                break;
        }

    }

    /**
     * Maps the four resize names to 1 through 4, so "ResizeMode.zoom" gives 4; any other string,
     * including one without the prefix, gives 0.
     */
    private int parseResizeMode(String mode){
        switch (mode) {
            case "ResizeMode.fixedWidth":
                return 1;
            case "ResizeMode.fixedHeight":
                return 2;
            case "ResizeMode.fill":
                return 3;
            case "ResizeMode.zoom":
                return 4;
        }
        return 0 ;
    }

    /**
     * A null id selects the constant v6.h_2.l and returns true. Otherwise the first track with b
     * equal to 3 and f equal to the id is selected. The method returns false if no track matches.
     */
    private boolean selectSubtitleTrack(String selectedId) {
        if (player == null) {
            return false;
        }
        if (selectedId == null) {
            player.B(new v6.h_2[]{v6.h_2.l});
            return true;
        }
        for (v6.h_2 track: player.z()) {
            if (track.b == 3 && selectedId.equals(track.f)) {
                player.B(new v6.h_2[]{track});
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first track whose a field equals the index; with no match, the current selection
     * is left unchanged.
     */
    private void selectTrack(int selectedIndex) {
        if (player == null) {
            return;
        }
        v6.h_2 matchingTrack = null;
        for (v6.h_2 track: player.z()) {
            if (track.a == selectedIndex) {
                matchingTrack = track;
                break;
            }
        }
        if (matchingTrack != null) {
            player.B(new v6.h_2[]{matchingTrack});
        }
    }

    /**
     * Sends onFullscreenAction with false while a fragment exists; it is called when the fragment
     * is attached.
     */
    void notifyFullscreenExit() {
        if (fragment != null) {
            channel.c("onFullscreenAction", false);
        }
    }

    // player ui fragment and player event listeners

    private void onPictureInPictureChanged(A_2 info) {
        // Forwards info.a() as onPictureInPictureModeChanged.
        if(channel != null) channel.c("onPictureInPictureModeChanged", info.a());
    }

    /**
     * Forwards each state change to eventSink, then, when controls are hidden, mirrors it into the
     * media session and takes or releases audio focus.
     */
    @Override
    public void p(boolean playWhenReady, int playbackState) {
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onPlayerStateChanged");
            event.put("playWhenReady", playWhenReady);
            event.put("playbackState", PlayerValueCodec.encodePlaybackState(playbackState));
            eventSink.a(event);
        }

        // States 1 and 4 count as not ready. So playWhenReady true with state 3 counts as playing,
        // while state 4 counts as paused whatever playWhenReady is.
        final boolean playbackStateReady =  (playbackState != 1 && playbackState != 4);
        final boolean playing = playWhenReady && playbackStateReady;
        if(player != null && !showControls)  {
           // mediaSession is set whenever player is set and showControls is false, because e()
           // creates it right after storing the player.
           this.updatePlaybackState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                   player.o(), player.e());
        }

        if(!showControls) {
            if (playing) {
                // Focus is requested on every change that counts as playing; a refusal is only
                // logged, and playback continues.
                AudioManager audioManager = (AudioManager) this.audioManagerRef.get();
                final boolean granted = requestAudioFocus(audioManager);
                if (!granted) {
                    Log.i(TAG, "Audio focus not granted");
                }
            } else if(playbackState == 4) {
                // Focus is released only for state 4; an ordinary pause keeps it.
                final AudioManager audioManager = (AudioManager) this.audioManagerRef.get();
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    @Override
    public void q(y6.l_2 loadedContent, int surfaceCount) {

    }

    @Override
    public void r(v6.f_2 playbackData) {

    }

    @Override
    public void s(float speed) {
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onPlaybackSpeedChanged");
            event.put("value", speed);

            eventSink.a(event);
        }
    }

    @Override
    public void t(v6.h_2[] availableTracks,
                                    v6.h_2[] selectedTracks) {
        if (eventSink != null) {

            Map<String, Object> event = new HashMap<>();
            event.put("name", "onTracksChanged");
            event.put("available", PlayerValueCodec.encodeTracks(availableTracks));
            event.put("selected", PlayerValueCodec.encodeTracks(selectedTracks));

            eventSink.a(event);
        }
    }

    /**
     * Progress and buffer updates go only through channel, never through eventSink.
     */
    @Override
    public void u(long time) {
        channel.c("onProgress", time);
    }

    /**
     * Sent both as onMediaEnded on channel, with the embed info, and as an event carrying only its
     * name.
     */
    @Override
    public void v(y6.b_2 embedInfo) {
        Log.i(TAG, "onMediaEnded");
        channel.c("onMediaEnded", EmbedInfoMapper.toMap(embedInfo));

        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onMediaEnded");
            eventSink.a(event);
        }
    }

    @Override
    public void w(y6.b_2 embedInfo) {
        Log.i(TAG, "onLoading");
        channel.c("onLoading", EmbedInfoMapper.toMap(embedInfo));
    }

    /**
     * Same two-way reporting as A(), but named onError on both paths.
     */
    @Override
    public void x(y6.b_2 embedInfo, v6.d_2 error) {
        Map<String, Object> data = new HashMap<>();
        data.put("embedInfo", EmbedInfoMapper.toMap(embedInfo));
        data.put("errorDescription", PlayerValueCodec.encodeError(error));
        channel.c("onError", data);

        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("name", "onError");
            event.put("errorDescription", PlayerValueCodec.encodeError(error));
            eventSink.a(event);
        }
    }

    /**
     * Completes a waiting load with encoded media info from player.G(), then pushes the initial
     * track lists, since no track callback is guaranteed right after loading.
     */
    @Override
    public void y(y6.b_2 embedInfo) {
        Log.i(TAG, "onLoaded");
        channel.c("onLoaded", EmbedInfoMapper.toMap(embedInfo));

        if (pendingResult != null && player != null) {
            pendingResult.a(PlayerValueCodec.encodeMediaInfo(player.G()));
            // Cleared so that a later onLoaded, for example after a restore, cannot answer the
            // same result twice.
            pendingResult = null;
        }

        // report the tracks once the media is loaded
        if (eventSink != null && player != null) {
            v6.h_2[] availableTracks = player.z();
            v6.h_2[] selectedTracks = player.h();

            Map<String, Object> event = new HashMap<>();
            event.put("name", "onTracksChanged");
            event.put("available", PlayerValueCodec.encodeTracks(availableTracks));
            event.put("selected", PlayerValueCodec.encodeTracks(selectedTracks));

            eventSink.a(event);
        }
    }

    @Override
    public void z(long time) {
        channel.c("onBufferUpdate", time);
    }

    /**
     * One stored instance, so the same object is passed to G() in attachFragment and to L() in
     * b().
     */
    D.a_2 pictureInPictureListener = info -> onPictureInPictureChanged((A_2) info);

    /**
     * Creates the session, binds its controller to the activity and sets empty metadata. The
     * player is wrapped in a callback, and an initial playback state is published from the
     * player's current state.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this.activity, "VdoPlayerUiPlatformView");
        mediaSession.h(true);

        MediaControllerCompat.setMediaController(this.activity, mediaSession.getController());
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mediaSession.setMetadata(metadata);
        
        // Captures the player as it is now; e() sets player just before calling here, so it is
        // non-null.
        MediaSessionCallback mediaSessionCallback = new MediaSessionCallback(player);
        mediaSession.setCallback(mediaSessionCallback);

        int sessionState = PlaybackStateCompat.STATE_PAUSED;
        // Follows the same rule as p(): states 1 and 4, or playWhenReady false, start the session
        // as paused.
        if(player != null &&  player.j() != 1 && player.j() != 4 && player.f()) {
            sessionState = PlaybackStateCompat.STATE_PLAYING;
        }

        if (player != null && !showControls) {
            // Only play, pause and play-pause are published as actions; later updates reuse
            // whatever actions the controller reports.
            this.setPlaybackState(sessionState, PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE,
                    player.o(), player.e());
        }
    }

    /**
     * Keeps the action set already published and changes only the state, position and speed.
     */
    private void updatePlaybackState(int playbackState, long position, float speed) {
        long allActions = mediaSession.getController().b().c();
        this.setPlaybackState(playbackState, allActions, position, speed);
    }

    private void setPlaybackState(int playbackState, long allActions, long position, float speed) {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder().c(
                allActions
        );
        playbackStateBuilder.setState(playbackState, position, speed);
        this.mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Focus gain resumes playback and permanent loss pauses it. Transient gains are ignored, and
     * any other value, transient losses included, matches no case and does nothing.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focus) {
                    switch (focus) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (player != null)
                                player.i(true);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            if (player != null)
                                player.i(false);
                            break;
                    }
                }
            };

    /**
     * Asks for lasting focus on the music stream; true only when the answer is
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
    }

    /**
     * Turns media-session callbacks into player.i calls: h() passes false and i() passes true, the
     * same call that setPlayWhenReady uses.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final com.ralronia.aegis.player.b_2 player;

        public MediaSessionCallback(com.ralronia.aegis.player.b_2 player) {
            this.player = player;
        }

        @Override
        public void A() {
            super.A();
        }

        @Override
        public void h() {
            super.h();
            player.i(false);
        }

        @Override
        public void i() {
            super.i();
            player.i(true);
        }

        @Override
        public void z() {
            super.z();
        }
    }
}
