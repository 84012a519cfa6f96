/*
 * Tests CastVdoPlayer against a connected cast session. A listener records load, error, state,
 * progress and end events, and each test loads a source and waits for a given event or any error.
 * The checks cover the MediaInfo the receiver gets (content id, type, license URL, caption tracks
 * and the active one), resuming a session already playing the same video, delivery types, how stop
 * and end map to player states, and metadata errors. The player is released after each test.
 */
package cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.player.VdoPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Media;
import testsupport.TestPlayer;
import v6.VdoErrorInfo;
import y6.MediaSource;

/** Casting a video: the metadata, the media info loaded on the receiver, and what the receiver reports. */
@RunWith(RobolectricTestRunner.class)
public class CastVdoPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets callbacks append while the test thread reads and streams the
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CastContext castContext;
    private CastVdoPlayer player;

    final VdoPlayer.PlaybackEventListener listener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onLoaded(MediaSource mediaSource) {
            events.add("loaded");
        }

        @Override
        public void onError(MediaSource mediaSource, VdoErrorInfo errorInfo) {
            events.add("error " + errorInfo.errorCode);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            events.add("state " + playWhenReady + " " + playbackState);
        }

        // Progress and ended are recorded once each however often they fire, so tests check for
        // their presence rather than counting them.
        @Override
        public void onProgress(long positionMs) {
            if (!events.contains("progress")) events.add("progress");
        }

        @Override
        public void onMediaEnded(MediaSource mediaSource) {
            if (!events.contains("ended")) events.add("ended");
        }
    };

    /** Casting starts with the app's options and a device that connects. */
    public static CastContext connect(Application app) {
        // Clearing the static instance makes getSharedInstance build a new context for this test's
        // application instead of reusing an earlier one.
        ReflectionHelpers.setStaticField(CastContext.class, "instance", null);
        CastContext context = CastContext.getSharedInstance(app);
        context.getSessionManager().startSession(new CastDevice("Living room TV"));
        return context;
    }

    @Before
    public void setUp() throws Exception {
        Media.setUp();
        castContext = connect(app);
        player = new CastVdoPlayer(castContext);
        player.addPlaybackEventListener(listener);
    }

    @After
    public void release() {
        player.release();
    }

    private RemoteMediaClient receiver() {
        return castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    /**
     * Waits up to 30 seconds for the named event or any event starting with error. Passing a name
     * that never occurs, such as never, makes it wait for an error alone.
     */
    private void castUntil(MediaSource source, String event) throws InterruptedException {
        player.load(source);
        Media.runUntil(() -> events.contains(event) || events.stream().anyMatch(e -> e.startsWith("error")), 30_000);
    }

    @Test
    public void aCastVideoIsLoadedWithItsLicenseAndCaptionsAndPlaysToItsEnd() throws Exception {
        castUntil(TestPlayer.video("dash-drm").language("fr").build(), "ended");
        MediaInfo media = receiver().getMediaInfo();
        assertEquals("https://cdn.media-host.example/media/dash-drm/manifest.mpd", media.getContentId());
        assertEquals("application/dash+xml", media.getContentType());
        // The license URL travels in the custom data and carries the source's cast token.
        assertTrue(media.getCustomData().getString("licenseUrl").contains("token=cast-token-dash-drm"));
        assertEquals(2, media.getMediaTracks().size());
        // The second of the two tracks is French, matching language("fr"), and the receiver
        // reports its id as the first active track.
        MediaTrack french = media.getMediaTracks().get(1);
        assertEquals("fr", french.getLanguage());
        // the chosen caption is the active track
        assertEquals(french.getId(), receiver().getMediaStatus().getActiveTrackIds()[0]);
        // Loaded must be recorded exactly once.
        assertEquals(1, events.stream().filter("loaded"::equals).count());
        assertTrue(events.contains("progress"));
        // "state true 3" is a state change with play-when-ready true and playback state 3.
        assertTrue(events.contains("state true 3"));
        assertEquals("Protected DASH test video", player.getMediaMeta().title);

        // a player that finds the same video on the receiver resumes it without loading it again
        CastVdoPlayer other = new CastVdoPlayer(castContext);
        // The same video already on the receiver is resumed, and the identity check shows the
        // MediaInfo object was not replaced by a new load. A different video is not resumed.
        assertTrue(other.tryResumeSession(TestPlayer.video("dash-drm").build()));
        assertTrue(media == receiver().getMediaInfo());
        assertFalse(other.tryResumeSession(TestPlayer.video("hls-1").build()));
        other.release();
    }

    @Test
    public void theDeliveryTypeIsDashWithALicenseTokenAndHlseOtherwise() throws Exception {
        castUntil(TestPlayer.video("hls-1").build(), "loaded");
        // Without a license token, the content type is HLS and the custom data has no licenseUrl
        // key.
        assertEquals("application/x-mpegURL", receiver().getMediaInfo().getContentType());
        assertFalse(receiver().getMediaInfo().getCustomData().has("licenseUrl"));
        events.clear();
        // dash without a license token cannot be cast
        castUntil(TestPlayer.video("dash-1").build(), "never");
        // Casting DASH without a token ends with error 1220 as the newest event.
        assertEquals("error 1220", events.get(events.size() - 1));
    }

    @Test
    public void idleAfterPlayingIsEndedButAStoppedPlayerIsIdle() throws Exception {
        castUntil(TestPlayer.video("hls-1").build(), "state true 3");
        // After a stop from the player, the test waits half a second: ended must not appear, and
        // the state read is 1.
        player.stop();
        long until = System.currentTimeMillis() + 500;
        Media.runUntil(() -> System.currentTimeMillis() > until, 5_000);
        assertFalse(events.contains("ended"));
        assertEquals(1, player.getPlaybackState());

        events.clear();
        castUntil(TestPlayer.video("hls-1").build(), "state true 3");
        // Stopping on the receiver after playing instead raises ended and gives state 4, the two
        // cases the test name contrasts.
        receiver().stop();
        Media.runUntil(() -> events.contains("ended"), 5_000);
        assertEquals(4, player.getPlaybackState());
    }

    @Test
    public void metadataFailuresCarryTheirCodes() throws Exception {
        // Playback info that is not valid base64 JSON fails with 4101. An unknown video fails with
        // 5122 and leaves no media on the receiver.
        castUntil(new MediaSource.Builder().otp("x").playbackInfo("not-base64-json").build(), "never");
        assertEquals("error 4101", events.get(events.size() - 1));
        events.clear();
        castUntil(TestPlayer.video("no-such-video").build(), "never");
        assertEquals("error 5122", events.get(events.size() - 1));
        assertNull(receiver().getMediaInfo());

        // a player released while its metadata is fetched casts nothing
        CastVdoPlayer released = new CastVdoPlayer(castContext);
        // The player is released right after load, while its metadata is still being fetched.
        // After 1.5 seconds, nothing has been cast.
        released.load(TestPlayer.video("hls-1").build());
        released.release();
        long until = System.currentTimeMillis() + 1500;
        Media.runUntil(() -> System.currentTimeMillis() > until, 5_000);
        assertNull(receiver().getMediaInfo());
    }
}
