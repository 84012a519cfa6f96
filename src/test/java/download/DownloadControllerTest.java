/*
 * Runs downloads through the DownloadController and the media3 download service. Each test fetches
 * options for a video, enqueues all of its tracks, then delivers service intents by hand until the
 * listener has recorded the expected event. The listener turns callbacks into strings such as
 * "completed dash-drm", keeping only the first of each, and keeps failed entries so a failure's
 * reason, status and message can be read. setUp registers the listener before any enqueue.
 * stopService destroys the services and clears media3's static helper map after every test.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.vdo.util.ErrorCatalog;
import device.AndroidSystem;
import device.WidevineDevice;
import offline.DownloadEntry;
import offline.DownloadManager;
import offline.DownloadOptions;
import offline.DownloadRequest;
import offline.DownloadSelection;
import offline.OptionsDownloader;
import offline.download.DownloadManagerHolder;
import server.ReplacementServer;
import testsupport.Media;
import testsupport.TestPlayer;
import v6.VdoErrorInfo;

/** Downloads enqueued, run by the download service, listed, stopped, removed, and their licenses. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Distinct events in the order they first occurred, shared by every callback of the listener.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every failed entry in arrival order, so the second failure of a test is at index 1.
     */
    private final List<DownloadEntry> failures = new ArrayList<>();

    private final DownloadManager.Listener listener = new DownloadManager.Listener() {
        @Override
        public void onQueued(String mediaId, DownloadEntry entry) {
            add("queued " + mediaId);
        }

        @Override
        public void onChanged(String mediaId, DownloadEntry entry) {
            add("changed " + mediaId);
        }

        @Override
        public void onCompleted(String mediaId, DownloadEntry entry) {
            add("completed " + mediaId);
        }

        @Override
        public void onFailed(String mediaId, DownloadEntry entry) {
            add("failed " + mediaId);
            failures.add(entry);
        }

        @Override
        public void onDeleted(String mediaId) {
            add("deleted " + mediaId);
        }
    };

    /**
     * onChanged fires repeatedly while a download progresses; keeping only the first occurrence of
     * each string makes get(0) the first distinct event and keeps the list short.
     */
    private void add(String event) {
        if (!events.contains(event)) events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        Media.setUp();
        AndroidSystem.connect(app);
        // Registered before any enqueue so the first queued event is not missed.
        DownloadController.getInstance(app).addEventListener(listener);
    }

    /** Each test's application is a new process, where media3 keeps no download service from before. */
    @After
    public void stopService() {
        AndroidSystem.destroyServices();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /**
     * Base64 without line breaks of a JSON object holding only the video id; "dash-drm" gives the
     * encoding of {"videoId":"dash-drm"}.
     */
    private static String playbackInfo(String videoId) {
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private DownloadOptions options(String videoId) throws Exception {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must hand the result out.
        DownloadOptions[] options = new DownloadOptions[1];
        new OptionsDownloader(app).fetchOptionsWithOtp("otp-" + videoId, playbackInfo(videoId), null, new OptionsDownloader.OptionsListener() {
            @Override
            public void onOptionsReceived(DownloadOptions received) {
                options[0] = received;
            }

            @Override
            public void onOptionsNotReceived(VdoErrorInfo error) {
                // A refused fetch fails the test from inside the callback, carrying the server's
                // message.
                throw new AssertionError(error.errorMsg);
            }
        });
        Media.runUntil(() -> options[0] != null, 20_000);
        return options[0];
    }

    /** Hands the service the intents sent to it, as the system would, and lets time pass until the condition holds. */
    private void runService(java.util.function.BooleanSupplier condition) throws Exception {
        Media.runUntil(() -> {
            // Intents sent to the service only reach it when the test hands them over, so delivery
            // is repeated on every poll. A condition that waits on service progress would
            // otherwise never turn true.
            AndroidSystem.deliverStartedServices(app);
            return condition.getAsBoolean();
        }, 30_000);
    }

    private DownloadController enqueue(String videoId) throws Exception {
        DownloadController controller = DownloadController.getInstance(app);
        DownloadOptions options = options(videoId);
        int[] all = new int[options.tracks.length];
        // Selects every track by index; with five tracks the request gets 0, 1, 2, 3 and 4.
        for (int i = 0; i < all.length; i++) all[i] = i;
        controller.enqueue(new DownloadSelection.Builder(new DownloadRequest(options, all)).build());
        return controller;
    }

    private List<DownloadEntry> query(DownloadController controller, DownloadManager.Query query) {
        List<DownloadEntry> result = new ArrayList<>();
        // The list is returned straight away, so it holds only the entries the callback delivered
        // before queryDownloads returned.
        controller.queryDownloads(query, result::addAll);
        return result;
    }

    @Test
    public void anEnqueuedVideoIsLicensedDownloadedAndSavedWithItsPosterAndCaptions() throws Exception {
        DownloadController controller = enqueue("dash-drm");
        runService(() -> events.contains("completed dash-drm"));
        // Queuing is always reported before any progress, so it is the first distinct event.
        assertEquals("queued dash-drm", events.get(0));
        // the offline license's key set is stored with the download
        assertTrue(DownloadManagerHolder.getDownloadManager(app).getDownloadIndex().getDownload("dash-drm").request.keySetId.length > 0);

        DownloadEntry entry = query(controller, new DownloadManager.Query().setMediaIds(new String[] {"dash-drm"})).get(0);
        assertEquals(DownloadEntry.STATUS_COMPLETED, entry.status);
        assertFalse(entry.isExpired(app));
        File dir = new File(app.getFilesDir(), "vdo_downloads");
        // The poster and the French captions land under the app's files directory, possibly after
        // completion is reported, so the test waits for them.
        Media.runUntil(() -> new File(dir, "posters/poster.png").exists() && new File(dir, "captions/captions-fr.vtt").exists(), 10_000);
    }

    @Test
    public void aDownloadedVideoPlaysWithItsStoredLicenseWithoutNetwork() throws Exception {
        TestPlayer player = new TestPlayer();
        enqueue("dash-drm");
        runService(() -> events.contains("completed dash-drm"));
        // License requests are counted before the server stops, so the offline playback below must
        // add none; the count proves the stored keys were used.
        int licenseRequests = ReplacementServer.licenseRequests().size();
        ReplacementServer.stop();
        try {
            player.loadUntil(TestPlayer.video("dash-drm").offline(true).build(), "ended");
            assertTrue(player.errors.toString() + player.loadErrors, player.errors.isEmpty() && player.loadErrors.isEmpty());
            assertEquals(licenseRequests, ReplacementServer.licenseRequests().size());
        } finally {
            TestPlayer.releaseEngine();
            ReplacementServer.start();
        }
    }

    @Test
    public void downloadsAreListedByIdAndStatusStoppedResumedAndRemovedWithTheirFilesAndLicense() throws Exception {
        DownloadController controller = enqueue("dash-drm");
        // Waits only until the controller has sent a service intent, without delivering it, so the
        // stop is issued before the download can finish.
        Media.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 20_000);
        controller.stopDownload("dash-drm");
        // The stop is reported as a change, and the paused status is then confirmed through a
        // query while service intents keep being delivered.
        runService(() -> events.contains("changed dash-drm"));
        DownloadManager.Query paused = new DownloadManager.Query().setStatuses(new int[] {DownloadEntry.STATUS_PAUSED});
        runService(() -> query(controller, paused).size() == 1);
        assertTrue(query(controller, new DownloadManager.Query().setStatuses(new int[] {DownloadEntry.STATUS_COMPLETED})).isEmpty());
        // Filters by status or id exclude the paused download: no completed entries and no entry
        // for another id.
        assertTrue(query(controller, new DownloadManager.Query().setMediaIds(new String[] {"other"})).isEmpty());

        controller.resumeDownload("dash-drm");
        runService(() -> events.contains("completed dash-drm"));
        DownloadEntry entry = query(controller, new DownloadManager.Query()).get(0);
        assertFalse(entry.isExpired(app));
        File poster = new File(app.getFilesDir(), "vdo_downloads/posters/poster.png");
        File caption = new File(app.getFilesDir(), "vdo_downloads/captions/captions-en.vtt");
        Media.runUntil(() -> poster.exists() && caption.exists(), 10_000);

        controller.removeDownload("dash-drm");
        runService(() -> events.contains("deleted dash-drm"));
        // Removal deletes the poster and caption files along with the download.
        assertFalse(poster.exists() || caption.exists());
        assertTrue(query(controller, new DownloadManager.Query()).isEmpty());
        // the license that the download stored is gone from the device
        assertTrue(entry.isExpired(app));
    }

    @Test
    public void aRefusedLicenseOrAMissingFileFailsTheDownloadWithItsCode() throws Exception {
        // With the catalog emptied, code 2029 has no catalog message, so the entry's message keeps
        // the server's JSON reply.
        ErrorCatalog.getInstance().getMessages().clear();
        enqueue("dash-refused");
        Media.runUntil(() -> !failures.isEmpty(), 20_000);
        assertEquals(2029, failures.get(0).reason);
        assertEquals(DownloadEntry.STATUS_FAILED, failures.get(0).status);
        // a code that the catalog does not know carries the server's message and status
        assertEquals(403, new JSONObject(failures.get(0).message).getInt("httpStatus"));
        // A refused license fails the download before any service intent is sent.
        assertTrue(shadowOf(app).peekNextStartedService() == null);

        // Once the catalog maps 2029, a second refusal carries the catalog text instead of the
        // server's reply.
        ErrorCatalog.getInstance().update(new JSONObject("{\"errorMessages\": {\"2029\": \"Not for offline use\"}}"));
        enqueue("dash-refused");
        Media.runUntil(() -> failures.size() == 2, 20_000);
        assertEquals("Not for offline use", failures.get(1).message);

        // a media file that the server does not have fails the download once media3 gives up
        enqueue("dash-cut");
        runService(() -> events.contains("failed dash-cut"));
        assertEquals(DownloadEntry.STATUS_FAILED, failures.get(failures.size() - 1).status);
    }

    @Test
    public void aLicenseExpiresWhenNoTimeRemainsOrItIsGoneFromTheDevice() throws Exception {
        DownloadController controller = enqueue("dash-expiring");
        runService(() -> events.contains("completed dash-expiring"));
        // A license with no time left counts as expired as soon as its download completes.
        assertTrue(query(controller, new DownloadManager.Query()).get(0).isExpired(app));

        events.clear();
        enqueue("dash-drm");
        runService(() -> events.contains("completed dash-drm"));
        DownloadEntry entry = query(controller, new DownloadManager.Query().setMediaIds(new String[] {"dash-drm"})).get(0);
        assertFalse(entry.isExpired(app));
        // Resetting the device drops its stored licenses, so the same completed entry now counts
        // as expired.
        WidevineDevice.reset();
        assertTrue(entry.isExpired(app));
    }
}
