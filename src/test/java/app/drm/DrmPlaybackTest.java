/*
 * Plays DRM-protected DASH test videos end to end and reads back the license requests that the
 * replacement server recorded. Each recorded request is a host, a space, then the token JSON, and
 * the helpers parse it and filter it by video id. The tests check the token's fields and the local
 * broadcasts sent during loading. They also check the resume position, how refusals and license
 * outages become error codes, and which security level the token payloads ask for.
 */
package app.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.util.Base64;

import server.ReplacementServer;
import session.VdoSessionFactory;
import testsupport.Media;
import testsupport.TestPlayer;
import v6.VdoErrorInfo;

/** DASH with a Widevine license, from the key request to the license server's answer. */
@RunWith(RobolectricTestRunner.class)
public class DrmPlaybackTest {
    /**
     * Releasing the engine after each test keeps one test's player from carrying into the next.
     */
    @After
    public void releasePlayer() {
        TestPlayer.releaseEngine();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** The tokens of the license requests for a video, each with the host it went to. */
    private static List<JSONObject> licenseRequests(String videoId) throws Exception {
        List<JSONObject> requests = new ArrayList<>();
        for (String request : ReplacementServer.licenseRequests()) {
            // The token is everything after the first space and the host is everything before it,
            // so a record "h {...}" gives host h.
            JSONObject token = new JSONObject(request.substring(request.indexOf(' ') + 1));
            // JSONObject.put returns the same object, so the host is added to the token before the
            // token is kept. The videoId filter drops requests made for other videos.
            if (token.optString("videoId").equals(videoId)) requests.add(token.put("host", request.substring(0, request.indexOf(' '))));
        }
        return requests;
    }

    @Test
    public void licensedDashPlaysAndTheLicenseAnswerReachesThePlayer() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        // One receiver collects both the annotation action and the blocked action, in the order
        // they are sent.
        IntentFilter filter = new IntentFilter("vdo_player_annotation_filter");
        filter.addAction("enf_blocked_action");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        TestPlayer player = new TestPlayer();
        player.loadUntil(TestPlayer.video("dash-drm").build(), "loaded");

        // Only the first license request for this video is checked.
        JSONObject token = licenseRequests("dash-drm").get(0);
        assertEquals("license.media-host.example", token.getString("host"));
        assertEquals("otp-dash-drm", token.getString("otp"));
        // The token's status has to equal the encoded status that AppAnalytics computes for this
        // context.
        assertEquals("the device status", new AppAnalytics().getEncodedStatus(context), token.getString("status"));
        assertEquals("AA==", token.getString("status"));
        // The first broadcast carries the blocked flag; the second carries the annotation text and
        // the id of the fragment's view.
        assertTrue(broadcasts.get(0).getBooleanExtra("enf_blocked", false));
        assertEquals("viewer@example", broadcasts.get(1).getStringExtra("vdo_player_annotation"));
        assertEquals(String.valueOf(player.fragment.getId()), broadcasts.get(1).getStringExtra("vdo_player_view_id"));
        // A position of at least 5000 ms right after loading shows that playback resumed from the
        // time the server gave.
        assertTrue("resumed from the server's time", player.player.getCurrentPosition() >= 5000);
        assertEquals("SERVER", VdoSessionFactory.getInstance().getOptions("dash-drm", false).getData("resumeSource"));
        player.runUntil("ended");
        assertTrue(player.events.toString(), player.has("ended") && player.errors.isEmpty());
    }

    private static List<String> levels(String videoId) throws Exception {
        List<String> levels = new ArrayList<>();
        for (JSONObject token : licenseRequests(videoId)) {
            // Each token's payload is Base64 JSON, and its level field is collected in request
            // order.
            levels.add(new JSONObject(new String(Base64.decode(token.getString("payload"), Base64.DEFAULT))).getString("level"));
        }
        return levels;
    }

    /** Loads a video whose license fails, which the player may report before or after it is ready. */
    private static VdoErrorInfo loadFailing(String videoId, int code) throws Exception {
        TestPlayer player = new TestPlayer();
        player.player.load(TestPlayer.video(videoId).build());
        // Waits until either list gets an error, with a 60_000 ms limit.
        Media.runUntil(() -> player.loadErrors.size() + player.errors.size() > 0, 60_000, 2);
        // A load error, when there is one, is preferred over a playback error.
        VdoErrorInfo error = player.loadErrors.isEmpty() ? player.errors.get(0) : player.loadErrors.get(0);
        // The assert message adds the events seen, so a wrong code shows what happened on the way.
        assertEquals(videoId + player.events, code, error.errorCode);
        return error;
    }

    @Test
    public void licenseAnswersAndDrmFailuresMapToTheirCodes() throws Exception {
        // The message is checked along with the code for this refusal.
        VdoErrorInfo refused = loadFailing("dash-refused", 2029);
        assertEquals("the error catalog's message wins", "This video cannot be played on this device", refused.errorMsg);
        loadFailing("dash-refused-nocode", 2005);

        // The tries are taken from the server's records after the failure, so they include every
        // host attempted.
        loadFailing("dash-license-down", 5152);
        List<JSONObject> tries = licenseRequests("dash-license-down");
        assertEquals("license.media-host.example", tries.get(0).getString("host"));
        assertEquals("then its fallback", "fallback.media-host.example", tries.get(1).getString("host"));
        loadFailing("dash-license-unreachable", 5151);

        loadFailing("dash-denied", 6164);
    }

    @Test
    public void securityLevelIsL1ThenL3WhenTheMetadataListsTheErrorOrEnforcesIt() throws Exception {
        TestPlayer retried = new TestPlayer();
        retried.loadUntil(TestPlayer.video("dash-l1-refused").build(), "loaded");
        assertTrue(retried.events.toString(), retried.loadErrors.isEmpty());
        List<String> levels = levels("dash-l1-refused");
        assertEquals("L1", levels.get(0));
        assertEquals("L3", levels.get(levels.size() - 1));

        // In this case every license request, not just the last, has to ask for L3.
        TestPlayer enforced = new TestPlayer();
        enforced.loadUntil(TestPlayer.video("dash-l3").build(), "loaded");
        assertTrue(levels("dash-l3").stream().allMatch("L3"::equals));
    }
}
