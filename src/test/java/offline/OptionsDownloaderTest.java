/*
 * Checks OptionsDownloader's two fetch paths and its refusals. fetch runs one request and waits
 * until the shared listener has put either DownloadOptions or a VdoErrorInfo into results, then
 * returns the first item. Tests clear results between fetches so that index 0 is always the newest
 * outcome. The live ExoPlayer DownloadHelper threads are counted before and after fetching to show
 * each helper is released.
 */
package offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Media;
import v6.Track;
import v6.VdoErrorInfo;

/** The download options of a video: its tracks from the manifest, from otp or token. */
@RunWith(RobolectricTestRunner.class)
public class OptionsDownloaderTest {
    private final List<Object> results = new ArrayList<>();
    private final OptionsDownloader.OptionsListener listener = new OptionsDownloader.OptionsListener() {
        @Override
        public void onOptionsReceived(DownloadOptions options) {
            results.add(options);
        }

        @Override
        public void onOptionsNotReceived(VdoErrorInfo error) {
            results.add(error);
        }
    };

    private Object fetch(Runnable request) throws Exception {
        // Media.setUp runs before every request, so each fetch starts from a freshly set up media
        // environment.
        Media.setUp();
        request.run();
        Media.runUntil(() -> !results.isEmpty(), 20_000);
        return results.get(0);
    }

    /** The download helpers' preparation threads that are still alive. */
    private static long helperThreads() {
        // Matches threads by ExoPlayer's DownloadHelper name and counts only those still alive.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ExoPlayer:DownloadHelper") && thread.isAlive()).count();
    }

    private static String playbackInfo(String videoId) {
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void optionsListTheManifestsTracksFromAnOtpOrAToken() throws Exception {
        OptionsDownloader downloader = new OptionsDownloader(RuntimeEnvironment.getApplication());
        // Baseline taken before any fetch, since other threads of that name may already exist.
        long helpers = helperThreads();
        DownloadOptions options = (DownloadOptions) fetch(() ->
                downloader.fetchOptionsWithOtp("otp-dash-1", playbackInfo("dash-1"), null, listener));
        assertEquals("dash-1", options.mediaId);
        assertEquals("https://cdn.media-host.example/media/dash/manifest.mpd", options.manifestUrl);
        assertEquals(12_000, options.durationMs);
        assertEquals(2, options.captions.size());
        int videos = 0;
        for (Track track : options.tracks) {
            // The manifest offers two tracks of type 2, counted here as video tracks.
            if (track.type == 2) videos++;
        }
        assertEquals(2, videos);
        // With an otp, the auth data carries the otp under the "token" key.
        assertEquals("otp-dash-1", new JSONObject(options.authData).getString("token"));

        results.clear();
        DownloadOptions byToken = (DownloadOptions) fetch(() ->
                downloader.fetchOptionsWithToken("otp-dash-1", "dash-1", "player-7", listener));
        assertEquals(options.tracks.length, byToken.tracks.length);
        // With a token, the auth data also names the video id it was given.
        assertEquals("dash-1", new JSONObject(byToken.authData).getString("videoId"));
        // each fetch's helper is released once its tracks are read
        Media.runUntil(() -> helperThreads() <= helpers, 5000);
    }

    @Test
    public void liveContentAndUnknownVideosAreRefusedAndACancelledFetchSaysNothing() throws Exception {
        OptionsDownloader downloader = new OptionsDownloader(RuntimeEnvironment.getApplication());
        VdoErrorInfo live = (VdoErrorInfo) fetch(() ->
                downloader.fetchOptionsWithOtp("otp-dash-live", playbackInfo("dash-live"), null, listener));
        // Live content is refused with code 1001 and a fixed message.
        assertEquals(1001, live.errorCode);
        assertEquals("Downloading live content unsupported", live.errorMsg);

        results.clear();
        VdoErrorInfo unknown = (VdoErrorInfo) fetch(() -> downloader.fetchOptionsWithToken("otp-x", "no-such-video", null, listener));
        // An unknown video id is refused with code 5122.
        assertEquals(5122, unknown.errorCode);

        results.clear();
        downloader.fetchOptionsWithOtp("otp-dash-1", playbackInfo("dash-1"), null, listener);
        // Cancelled right after the fetch starts. The wait lasts until two seconds of wall time
        // pass, within a 5000 ms limit, and the listener must still have received nothing.
        downloader.cancel();
        long end = System.currentTimeMillis() + 2000;
        Media.runUntil(() -> System.currentTimeMillis() > end, 5000);
        assertTrue(results.isEmpty());
    }
}
