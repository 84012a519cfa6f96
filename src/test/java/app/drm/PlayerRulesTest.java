/*
 * Exercises behaviour shared by every engine, through the public player of a TestPlayer: resume
 * positions, speed and play-when-ready, track listing and selection, a bitrate cap, ignored calls
 * on a packed player, caption fetching, and how load and playback errors are reported. Saves and
 * selections finish asynchronously, so tests drive the player and then poll with Media.runUntil.
 * Results are read back from PrefStore, VdoReporter and the session options held by
 * VdoSessionFactory. The engine is released after each test.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import A6.CaptionListener;
import A6.CaptionTrackSelection;
import java.util.ArrayList;
import java.util.List;
import l6.PrefStore;
import offline.download2.VdoReporter;
import res.R;
import session.VdoSessionFactory;
import testsupport.Media;
import testsupport.TestPlayer;
import v6.Track;

/** The rules that every engine shares, through the public player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @After
    public void releasePlayer() {
        TestPlayer.releaseEngine();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first available track of the given type whose label equals the given one. When
     * label is null, any track of that type matches. If nothing matches, it fails the test with
     * AssertionError instead of returning null.
     */
    private static Track track(TestPlayer player, int type, String label) {
        for (Track track : player.player.getAvailableTracks()) {
            if (track.type == type && (label == null || label.equals(track.label))) return track;
        }
        throw new AssertionError("no track " + type + " " + label);
    }

    /**
     * True when any selected track has the given type. Tests use it to wait for a caption track to
     * be turned on or off.
     */
    private static boolean selected(TestPlayer player, int type) {
        for (Track track : player.player.getSelectedTracks()) {
            if (track.type == type) return true;
        }
        return false;
    }

    @Test
    public void resumePositionIsSavedAndRestoredFromTheClientOrTheApp() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("h6-1").build(), "loaded");
        // Seeking to 6000 ms is what gets saved. The wait accepts any saved position at or past
        // 6000, since playback may move on.
        player.player.seekTo(6000);
        // the position is saved off the main thread
        Media.runUntil(() -> VdoReporter.getInstance(context).getResumePosition("h6-1") != null
                && Long.parseLong(VdoReporter.getInstance(context).getResumePosition("h6-1").first) >= 6000, 5000);
        player.player.stop();

        player.events.clear();
        // Loading the same video with no start position resumes from the saved spot, and the
        // session marks the source as CLIENT.
        player.loadUntil(TestPlayer.video("h6-1").build(), "loaded");
        Media.runUntil(() -> player.player.getCurrentPosition() >= 6000, 5000);
        assertEquals("CLIENT", VdoSessionFactory.getInstance().getOptions("h6-1", false).getData("resumeSource"));
        player.player.stop();

        player.events.clear();
        // With rangeStart(3000), the requested start wins over the saved 6000: the position must
        // lie between 3000 and 6000, and the source is SDK.
        player.loadUntil(TestPlayer.video("h6-1").rangeStart(3000).build(), "loaded");
        long position = player.player.getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 3000 && position < 6000);
        assertEquals("SDK", VdoSessionFactory.getInstance().getOptions("h6-1", false).getData("resumeSource"));
    }

    @Test
    public void speedAndPlayWhenReadyReachThePlayerAndTheSpeedIsRemembered() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-1").build(), "loaded");
        player.player.setPlaybackSpeed(1.5f);
        player.runUntil("speed 1.5");
        assertEquals(1.5f, player.player.getPlaybackSpeed(), 0f);
        player.player.setPlayWhenReady(false);
        player.runUntil("state false");
        assertFalse(player.player.getPlayWhenReady());
        // The speed reaches PrefStore later than the player callback, so it is polled instead of
        // asserted at once.
        Media.runUntil(() -> PrefStore.getInstance().getSpeed(context) == 1.5f, 5000);
    }

    @Test
    public void tracksAreListedAndSelectedAndTheChosenBitrateIsRemembered() throws Exception {
        TestPlayer player = new TestPlayer();
        // The test waits for the tracks event and then for exactly four tracks, which covers the
        // two type 2 tracks and the two captions asserted below.
        player.loadUntil(TestPlayer.video("dash-1").build(), "tracks");
        Media.runUntil(() -> player.player.getAvailableTracks().length == 4, 10_000);
        int videos = 0;
        int lowest = Integer.MAX_VALUE;
        Track low = null;
        // Counts tracks of type 2 and keeps the one with the smallest bitrate, so selecting it is
        // a step down in quality.
        for (Track track : player.player.getAvailableTracks()) {
            if (track.type == 2) {
                videos++;
                if (track.bitrate < lowest) {
                    lowest = track.bitrate;
                    low = track;
                }
            }
        }
        assertEquals(2, videos);
        track(player, 3, "English");
        track(player, 3, "Français");

        player.player.selectTracks(new Track[] {low});
        Track chosen = low;
        Media.runUntil(() -> {
            for (Track track : player.player.getSelectedTracks()) if (track.equals(chosen)) return true;
            return false;
        }, 10_000);
        // The saved bitrate is the chosen track's bitrate plus 50_000. For example, a track at
        // 200_000 is stored as 250_000.
        assertEquals("a lower quality is saved with a small margin", lowest + 50_000, PrefStore.getInstance().getSavedBitrate(context));

        player.player.selectTracks(new Track[] {track(player, 3, "English")});
        Media.runUntil(() -> selected(player, 3), 10_000);
        // Selecting CAPTION_OFF must clear every type 3 selection, not just switch to another
        // caption.
        player.player.selectTracks(new Track[] {Track.CAPTION_OFF});
        Media.runUntil(() -> !selected(player, 3), 10_000);
    }

    @Test
    public void theRequestedBitrateCapsTheQualityWhileNoneIsRemembered() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-1").bitrateKbps(300).build(), "loaded");
        // The request is given in kbps and the cap is in bits per second, so 300 becomes 300_000
        // on the track selection parameters.
        assertEquals(300_000, PlaybackEngine.get(context).player.getTrackSelectionParameters().maxVideoBitrate);
    }

    @Test
    public void aPackedPlayerIgnoresSeekAndLoadAfterItsWaitingMessage() throws Exception {
        TestPlayer player = new TestPlayer();
        ArrayList<View> waiting = new ArrayList<>();
        // The test first waits until the fragment shows the waiting text, so packing happens after
        // it, as the test name requires.
        Media.runUntil(() -> {
            player.fragment.requireView().findViewsWithText(waiting, context.getString(R.string.waiting_for_video), View.FIND_VIEWS_WITH_TEXT);
            return !waiting.isEmpty();
        }, 10_000);
        PlayerDelegate delegate = (PlayerDelegate) player.player;
        delegate.pack();
        delegate.seekTo(1000);
        delegate.load(TestPlayer.video("dash-1").build());
        // Idling the main looper runs any tasks the seek or load posted. An empty event list then
        // means those calls were really ignored, not just still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delegate.isPacked());
        assertTrue(player.events.toString(), player.events.isEmpty());
    }

    @Test
    public void captionsOfTheSelectedFileAreFetchedAndFilteredByLanguage() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-1").build(), "tracks");
        List<Object> results = new ArrayList<>();
        CaptionListener listener = new CaptionListener() {
            @Override
            public void onLoaded(List captions) {
                results.add(new ArrayList<>(captions));
            }

            @Override
            public void onError(CaptionError error) {
                results.add(error);
            }
        };
        // Asking before any caption track is selected reports CAPTION_NOT_SELECTED at once:
        // results already holds it without any wait.
        player.player.setSubtitle("en", listener);
        assertEquals(CaptionListener.CaptionError.CAPTION_NOT_SELECTED, results.get(0));

        player.player.selectTracks(new Track[] {track(player, 3, "English")});
        Media.runUntil(() -> selected(player, 3), 10_000);
        // The language is given as EN yet matches the English captions, so the comparison ignores
        // case. The three cues come from the selected file.
        player.player.setSubtitle("EN", listener);
        Media.runUntil(() -> results.size() == 2, 10_000);
        List<?> english = (List<?>) results.get(1);
        assertEquals(3, english.size());
        assertEquals("The test picture appears", ((CaptionTrackSelection) english.get(0)).getText());
        // French yields an empty list, because only the selected English file is fetched and its
        // captions are filtered by language.
        player.player.setSubtitle("fr", listener);
        Media.runUntil(() -> results.size() == 3, 10_000);
        assertTrue(((List<?>) results.get(2)).isEmpty());
    }

    @Test
    public void errorsAreReportedOnceAsLoadErrorsBeforeReadyAndAsPlaybackErrorsAfterOneRetry() throws Exception {
        // A missing manifest fails before playback is ready. The failure lands once in loadErrors
        // with code 5132, and errors stays empty.
        TestPlayer missing = new TestPlayer();
        missing.loadUntil(TestPlayer.video("dash-missing").build(), "loaded");
        Media.runUntil(() -> true, 0);
        assertEquals(1, missing.loadErrors.size());
        assertEquals("a 4xx on the manifest", 5132, missing.loadErrors.get(0).errorCode);
        assertTrue(missing.errors.isEmpty());

        // A cut stream reaches loaded first, so its failure counts as a playback error. The
        // session events must show that the first failure was recovered by a retry before the
        // single error was reported.
        TestPlayer cut = new TestPlayer();
        cut.loadUntil(TestPlayer.video("dash-cut").build(), "error");
        Media.runUntil(() -> true, 0);
        assertTrue(cut.has("loaded"));
        assertTrue(cut.loadErrors.isEmpty());
        assertEquals(1, cut.errors.size());
        assertEquals("a 4xx on a segment", 5112, cut.errors.get(0).errorCode);
        String events = VdoSessionFactory.getInstance().getOptions("dash-cut", false).toJson().getJSONArray("events").toString();
        assertTrue("the first failure was retried", events.contains("recoveredError"));
    }
}
