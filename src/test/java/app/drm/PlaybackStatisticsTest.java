/*
 * Plays test videos through TestPlayer against a replacement server, then checks what the server
 * received. Status posts are parsed out of the server's post log, and each test polls with
 * Media.runUntil until a matching post arrives. One test plays a video to its end and checks the
 * played and covered seconds. Another clicks the feedback dialog's positive button and waits for a
 * report post. A third connects a MediaController to the engine's media session, sends the custom
 * stop command, and expects the player to go idle and a status with a stop event to follow.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.vdo.util.PlayerUtils;
import server.ReplacementServer;
import testsupport.Media;
import testsupport.TestPlayer;

/** The statistics that a playback reports, the media session's Stop button, and the viewer's feedback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStatisticsTest {
    /**
     * Each test starts a TestPlayer on the shared engine, so the engine is released after every
     * test.
     */
    @After
    public void releasePlayer() {
        TestPlayer.releaseEngine();
    }


    /**
     * Collects, in post order, every server post that starts with "status " and parses the rest as
     * JSON. For example, "status {\"sessionId\":\"dash-1\"}" yields an object whose sessionId is
     * dash-1. Other posts, such as reports, are skipped.
     */
    private static List<JSONObject> statuses() throws Exception {
        List<JSONObject> statuses = new ArrayList<>();
        for (String post : ReplacementServer.posts()) {
            if (post.startsWith("status ")) statuses.add(new JSONObject(post.substring("status ".length())));
        }
        return statuses;
    }

    /**
     * Returns the newest status. It throws IndexOutOfBoundsException on an empty list, so callers
     * either check the size first or catch the exception.
     */
    private static JSONObject last(List<JSONObject> statuses) {
        return statuses.get(statuses.size() - 1);
    }

    @Test
    public void statusIsReportedWhilePlayingWithPlayedAndCoveredSeconds() throws Exception {
        TestPlayer player = new TestPlayer();
        // Counting statuses before loading means a report left by an earlier playback cannot
        // satisfy the wait below.
        int before = statuses().size();
        player.loadUntil(TestPlayer.video("dash-1").build(), "ended");
        Media.runUntil(() -> {
            // The JSON getters throw if a status lacks these fields. Treating that as false keeps
            // polling until a complete report arrives or 20 seconds pass.
            try {
                return statuses().size() >= before + 1 && last(statuses()).getJSONObject("status").getInt("timePlayed") > 0;
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        JSONObject report = last(statuses());
        assertEquals("dash-1", report.getString("sessionId"));
        JSONObject status = report.getJSONObject("status");
        // Both counters must reach 10 seconds, so a report sent right after playback started would
        // fail here.
        assertTrue(status.toString(), status.getInt("timePlayed") >= 10 && status.getInt("timeCovered") >= 10);
        assertTrue(report.getJSONObject("record").getJSONArray("events").toString().contains("\"play\""));
    }

    @Test
    public void feedbackSubmittedInItsDialogIsPostedToTheReportApi() throws Exception {
        Media.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is built from the two given strings. The later check looks for the second one
        // in a report post, so that value is the one that must reach the server.
        AlertDialog dialog = (AlertDialog) PlayerUtils.INSTANCE.showFeedbackDialog(activity, "otp-dash-1", "info-dash-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.runUntil(() -> ReplacementServer.posts().stream().anyMatch(post -> post.startsWith("report ") && post.contains("info-dash-1")), 10_000);
    }

    @Test
    public void stopButtonOfTheMediaSessionStopsPlaybackAndReportsItsStatus() throws Exception {
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-1").build(), "loaded");
        PlaybackEngine engine = PlaybackEngine.get(RuntimeEnvironment.getApplication());
        ListenableFuture<MediaController> connecting =
                new MediaController.Builder(RuntimeEnvironment.getApplication(), engine.mediaSession.getToken()).buildAsync();
        Media.runUntil(connecting::isDone, 10_000);
        MediaController controller = connecting.get();
        // The custom layout arrives after the connection, so the test waits for it before reading
        // the first button.
        Media.runUntil(() -> !controller.getCustomLayout().isEmpty(), 10_000);
        assertEquals("Stop", controller.getCustomLayout().get(0).displayName.toString());

        int before = statuses().size();
        // The command name must match the one the session handles. Bundle.EMPTY supplies no extra
        // arguments.
        ListenableFuture<SessionResult> result =
                controller.sendCustomCommand(new SessionCommand("VDO_COMMAND_STOP", Bundle.EMPTY), Bundle.EMPTY);
        Media.runUntil(result::isDone, 10_000);
        assertEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode);
        // The state is read as soon as the command succeeds, so the stop must already have taken
        // effect by the time the result is returned.
        assertEquals(Player.STATE_IDLE, engine.player.getPlaybackState());
        Media.runUntil(() -> {
            try {
                return statuses().size() > before;
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
        assertTrue(last(statuses()).getJSONObject("record").getJSONArray("events").toString().contains("\"stop\""));
    }
}
