/*
 * Hosts a VdoPlayerSupportFragment in a Robolectric FragmentActivity and records what its player
 * reports, so a test can load a video and wait for an outcome. The constructor runs Media.setUp,
 * attaches the fragment and initializes it. The player field is set only when the listener reports
 * success, so loadUntil needs that callback to have run first. Each callback appends a short text
 * to events, and load and playback errors also go to their own lists. runUntil steps the main
 * looper until an event with a given prefix appears or any error is recorded.
 */
package testsupport;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.drm.PlaybackEngine;

import v6.Track;
import v6.VdoErrorInfo;
import y6.MediaSource;

/** A player fragment in an activity, as an app hosts it, with the events its player sent. */
public final class TestPlayer implements VdoPlayer.PlaybackEventListener {
    public final FragmentActivity activity;
    public final VdoPlayerSupportFragment fragment = new VdoPlayerSupportFragment();
    public VdoPlayer player;
    /**
     * Copy-on-write lists, so has can iterate while listener callbacks append, without a
     * ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<VdoErrorInfo> loadErrors = new CopyOnWriteArrayList<>();
    public final List<VdoErrorInfo> errors = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole by each onTracksChanged; it starts empty before the first.
     */
    public volatile Track[] availableTracks = new Track[0];

    public TestPlayer() throws Exception {
        Media.setUp();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, before initialize below runs on it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost host, VdoPlayer vdoPlayer, boolean playWhenReady) {
                player = vdoPlayer;
                player.addPlaybackEventListener(TestPlayer.this);
            }

            @Override
            public void onInitializationFailure(PlayerHost host, VdoErrorInfo error) {
            }

            @Override
            public void onDeinitialized() {
                events.add("deinitialized");
            }
        });
    }

    /** Releases the app's shared player, so that none plays on into the next test. */
    public static void releaseEngine() {
        // Acts on the engine kept for the application, not on this object's player, so it can run
        // in teardown for any test.
        PlaybackEngine engine = PlaybackEngine.get(RuntimeEnvironment.getApplication());
        engine.mediaSession.release();
        engine.player.release();
    }

    /** The init params of a video of the replacement server, with its otp and playbackInfo. */
    public static MediaSource.Builder video(String id) {
        // For id v1 the JSON is {"videoId":"v1"}, Base64-encoded without line breaks, and the otp
        // is otp-v1.
        String playbackInfo = Base64.encodeToString(("{\"videoId\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new MediaSource.Builder().mediaId(id).otp("otp-" + id).playbackInfo(playbackInfo);
    }

    /** Loads the video and runs until an event starting with the given text, or an error. */
    public void loadUntil(MediaSource source, String event) throws InterruptedException {
        player.load(source);
        runUntil(event);
    }

    public void runUntil(String event) throws InterruptedException {
        // Stops on the first load or playback error too, so a caller must check loadErrors and
        // errors; after 60 s of real time Media.runUntil throws AssertionError.
        Media.runUntil(() -> has(event) || !loadErrors.isEmpty() || !errors.isEmpty(), 60_000);
    }

    public boolean has(String event) {
        // A prefix match over every event since construction: has("state true") matches "state
        // true 3", and an event sent before a wait already satisfies it.
        for (String sent : events) {
            if (sent.startsWith(event)) return true;
        }
        return false;
    }

    @Override
    public void onLoading(MediaSource mediaSource) {
        events.add("loading");
    }

    @Override
    public void onLoaded(MediaSource mediaSource) {
        events.add("loaded");
    }

    @Override
    public void onLoadError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        loadErrors.add(errorInfo);
        // The code follows the prefix, so a test can check for one code with has("loadError " +
        // code).
        events.add("loadError " + errorInfo.errorCode);
    }

    @Override
    public void onError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
        errors.add(errorInfo);
        events.add("error " + errorInfo.errorCode);
    }

    @Override
    public void onProgress(long positionMs) {
        events.add("progress " + positionMs);
    }

    @Override
    public void onMediaEnded(MediaSource mediaSource) {
        events.add("ended");
    }

    @Override
    public void onTracksChanged(Track[] available, Track[] selected) {
        availableTracks = available;
        events.add("tracks");
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        events.add("speed " + speed);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        events.add("state " + playWhenReady + " " + playbackState);
    }
}
