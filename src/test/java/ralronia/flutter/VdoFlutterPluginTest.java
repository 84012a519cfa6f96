/*
 * Calls VdoFlutterPlugin's method channels the way Dart does and checks both the direct replies
 * and the calls the plugin sends back. call sends a MethodCall on the messenger and returns
 * whatever the result handler set before send returned. Calls from the plugin to Dart are recorded
 * in sent and sentArguments. attach creates the plugin and attaches it to the engine and an
 * activity before each test. Asynchronous answers are awaited with runUntilSent, which also
 * delivers service intents, and their arguments are read with lastSent.
 */
package ralronia.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.media3.datasource.cache.Cache;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.drm.PlaybackSettings;
import app.preload.PreloadManager;
import device.AndroidSystem;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import offline.DownloadEntry;
import offline.DownloadOptions;
import offline.DownloadSelection;
import offline.download.DownloadManagerHolder;
import testsupport.Media;
import v6.Track;
import v6.VdoErrorInfo;

/** The plugin's channels as Dart calls them, through the stand-in engine, and the values it sends. */
@RunWith(RobolectricTestRunner.class)
public class VdoFlutterPluginTest {
    private static final String MAIN = "com.ralronia.flutter";
    private static final String OPTIONS = "com.ralronia.flutter.option_downloader";
    private static final String DOWNLOADS = "com.ralronia.flutter.video_downloader";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The calls that the plugin sent to Dart, as "channel method" with their arguments. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Arguments of the sent calls, index for index with sent. Both lists allow writes from other
     * threads while the test reads them.
     */
    private final List<Object> sentArguments = new CopyOnWriteArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger((channel, call) -> {
        // Arguments are recorded before the call name, so once runUntilSent sees the name,
        // lastSent already returns that call's arguments.
        sentArguments.add(call.arguments);
        sent.add(channel + " " + call.method);
    });

    @Before
    public void attach() throws Exception {
        Media.setUp();
        AndroidSystem.connect(app);
        VdoFlutterPlugin plugin = new VdoFlutterPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        plugin.onAttachedToActivity(() -> new Activity());
    }

    /** Each test's application is a new process, where media3 keeps no download service from before. */
    @After
    public void stopServices() {
        AndroidSystem.destroyServices();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    /** Dart's call, with the reply that it got: the value, "error …", "notImplemented", or null for none. */
    private Object call(String channel, String method, Object arguments) {
        // Stays null when the plugin replies later or never, which is how incomplete calls show
        // up.
        Object[] reply = new Object[1];
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the message is kept; the code and details are dropped.
                reply[0] = "error " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    private void runUntilSent(String call) throws InterruptedException {
        Media.runUntil(() -> {
            // Service intents are delivered on each poll, so download events that depend on the
            // service can arrive.
            AndroidSystem.deliverStartedServices(app);
            return sent.contains(call);
        }, 30_000);
    }

    private Map<String, Object> lastSent() {
        // The most recent arguments, assumed to be a map; reading before anything was sent throws.
        return (Map<String, Object>) sentArguments.get(sentArguments.size() - 1);
    }

    /**
     * Pairs alternate key and value: map("otp", "x") gives {otp=x}. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String playbackInfo(String videoId) {
        return Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The options that Dart receives for the video, with the otp that opens it. */
    private Map<String, Object> options(String videoId) throws InterruptedException {
        // The reply to this call carries nothing; the options arrive later as an onOptionsReceived
        // call, under "downloadOptions".
        call(OPTIONS, "downloadOptionsWithOtp", map("otp", "otp-" + videoId, "playbackInfo", playbackInfo(videoId)));
        runUntilSent(OPTIONS + " onOptionsReceived");
        return (Map<String, Object>) lastSent().get("downloadOptions");
    }

    @Test
    public void theMainChannelAnswersTheLibraryVersion() {
        assertEquals("2.7.3", call(MAIN, "getNativeAndroidLibraryVersion", null));
    }

    @Test
    public void downloadOptionsComeBackAsCallsWithTheEncodedOptionsOrTheEncodedError() throws Exception {
        Map<String, Object> options = options("dash-1");
        assertEquals("dash-1", options.get("mediaId"));
        assertEquals("otp-dash-1", options.get("otp"));
        assertEquals(playbackInfo("dash-1"), options.get("playbackInfo"));
        assertEquals("DASH test video", options.get("title"));
        // The duration arrives as a Long, so comparing it with an int 12000 would fail.
        assertEquals(12_000L, options.get("durationMs"));
        assertFalse(((List<?>) options.get("tracks")).isEmpty());

        call(OPTIONS, "downloadOptionsWithToken", map("token", "otp-x", "videoId", "no-such-video"));
        runUntilSent(OPTIONS + " onOptionsNotReceived");
        // A refusal arrives as onOptionsNotReceived with the code inside "errorDescription".
        assertEquals(5122, ((Map<String, Object>) lastSent().get("errorDescription")).get("errorCode"));
    }

    @Test
    public void anEnqueuedDownloadIsReportedStoppedResumedListedAndRemoved() throws Exception {
        // Registers for download events before anything is enqueued, so onQueued is sent.
        call(DOWNLOADS, "addEventListener", null);
        Map<String, Object> options = options("dash-drm");
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < ((List<?>) options.get("tracks")).size(); i++) all.add(i);
        // The selection is nested as Dart sends it, arguments then downloadSelections, holding the
        // options map and every track index.
        call(DOWNLOADS, "enqueue", map("arguments", map("downloadSelections",
                map("downloadOptions", options, "selectedTracks", all))));
        runUntilSent(DOWNLOADS + " onQueued");
        assertEquals("dash-drm", lastSent().get("mediaId"));

        call(DOWNLOADS, "stopDownload", "dash-drm");
        HashMap<String, Object> paused = map("mediaIds", Collections.singletonList("dash-drm"),
                "statues", Collections.singletonList(DownloadEntry.STATUS_PAUSED));
        Media.runUntil(() -> {
            AndroidSystem.deliverStartedServices(app);
            // query replies synchronously, so the reply is polled while service intents keep being
            // delivered, until the download shows as paused.
            return ((List<?>) call(DOWNLOADS, "query", paused)).size() == 1;
        }, 30_000);
        call(DOWNLOADS, "resumeDownload", "dash-drm");
        runUntilSent(DOWNLOADS + " onCompleted");
        assertEquals(DownloadEntry.STATUS_COMPLETED, ((Map<String, Object>) lastSent().get("downloadStatus")).get("status"));

        List<Map<String, Object>> completed = (List<Map<String, Object>>) call(DOWNLOADS, "query",
                map("mediaIds", new ArrayList<>(), "statues", Collections.singletonList(DownloadEntry.STATUS_COMPLETED)));
        assertEquals("dash-drm", ((Map<String, Object>) completed.get(0).get("metadata")).get("mediaId"));
        // A completed download reports 100 percent.
        assertEquals(100, completed.get(0).get("percentage"));
        assertEquals(false, call(DOWNLOADS, "isExpired", "dash-drm"));

        call(DOWNLOADS, "remove", "dash-drm");
        runUntilSent(DOWNLOADS + " onDeleted");
        // A query with no statuses lists everything, and none is left after removal.
        assertTrue(((List<?>) call(DOWNLOADS, "query", map("statues", new ArrayList<>()))).isEmpty());
        // no download left to expire
        assertEquals(false, call(DOWNLOADS, "isExpired", "dash-drm"));
    }

    @Test
    public void appliedSettingsAreSavedWithTheRawModeForDart() {
        call("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings",
                map("maxBufferMs", 30_000, "vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnAppExit"));
        // The buffer goal lands in the SDK's settings under BUFFERING_GOAL_MS.
        assertEquals(30_000, app.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE).getInt("BUFFERING_GOAL_MS", -1));
        // The Dart enum name is mapped to the SDK's mode name, while the raw Dart string is kept
        // in the plugin's own preferences.
        assertEquals("CONTINUE_PLAYBACK_ON_APP_EXIT", PlaybackSettings.getRequestedPlaybackMode(app));
        assertEquals("VdoPlaybackMode.continuePlaybackOnAppExit", app.getSharedPreferences("com.ralronia.flutter.sharedprefs",
                Context.MODE_PRIVATE).getString("vdoPlaybackMode", null));
    }

    @Test
    public void aPrecachedVideoIsInTheCache() throws Exception {
        // A synchronous executor runs queued work as soon as it is enqueued, so the precache work
        // runs within the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        // Clears the preload singleton so it is rebuilt with this test's application instead of
        // one from an earlier test.
        ReflectionHelpers.setStaticField(PreloadManager.class, "instance", null);
        call("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", map("mediaId", "dash-1", "cacheSizeInMb", 50));
        Cache cache = DownloadManagerHolder.getSimpleCache(app);
        // Waits until some bytes of the first media chunk are cached; position 0 with length -1
        // counts from the start to the end.
        Media.runUntil(() -> cache.getCachedBytes("https://cdn.media-host.example/media/dash/chunk-0-6.m4s", 0, -1) > 0, 20_000);
    }

    @Test
    public void cancelledOrIncompleteCallsSendNothingAndUnknownMethodsAreNotImplemented() throws Exception {
        // Unknown methods answer notImplemented.
        assertEquals("notImplemented", call(MAIN, "getPlatformVersion", null));
        call(OPTIONS, "downloadOptionsWithOtp", map("otp", "otp-dash-1", "playbackInfo", playbackInfo("dash-1")));
        call(OPTIONS, "cancel", null);
        // A call missing its otp gets no reply at all.
        assertNull(call(OPTIONS, "downloadOptionsWithOtp", map("playbackInfo", playbackInfo("dash-1"))));
        call(OPTIONS, "downloadOptionsWithToken", map("videoId", "dash-1"));
        call(OPTIONS, "noSuchMethod", map());
        assertNull(call("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching", map("vdoLanguageCode", "en")));
        long end = System.currentTimeMillis() + 2000;
        Media.runUntil(() -> System.currentTimeMillis() > end, 5000);
        // After two seconds of wall time, none of these calls, the cancelled fetch included, has
        // sent anything back.
        assertTrue(sent.isEmpty());
    }

    /** Encodes a track as the options that Dart got list it. */
    private static Map<String, Object> encoded(Track track) {
        // Only type, key and groupId are encoded, so a choice can be matched against fetched
        // options by these fields alone.
        return map("type", track.type, "key", track.key, "groupId", track.groupId);
    }

    @Test
    public void aTokenVideoIsEncodedWithItsTokenAndTheChosenTracksAreFoundAgainInTheFetchedOptions() {
        Track video = new Track(0, 2, "0:0", "v", 1000, null, null, "avc", 640, 360);
        Track audio = new Track(1, 1, "1:0", "a", 128, "en", null, "aac", 0, 0);
        Track gone = new Track(2, 3, "2:0", "t", 0, "fr", null, null, 0, 0);
        DownloadOptions fetched = new DownloadOptions("dash-1", "https://m", null, "token-1", "{\"token\":\"token-1\",\"videoId\":\"dash-1\"}",
                null, new ArrayList<>(), new Track[] {audio, video}, 12_000, new DownloadOptions.Metadata("dash-1", "Title", null));
        Map<String, Object> options = (Map<String, Object>) PlayerValueCodec.encodeDownloadOptions(fetched);
        assertEquals("token-1", options.get("token"));
        // A video fetched by token is encoded with its token and without an otp key.
        assertFalse(options.containsKey("otp"));

        // Dart chose from an earlier list in another order, with a caption that is no longer offered
        HashMap<String, Object> chosen = map("downloadSelections", map(
                "downloadOptions", map("tracks", Arrays.asList(encoded(video), encoded(gone), encoded(audio))),
                "selectedTracks", Arrays.asList(0, 1, 2)));
        DownloadSelection selection = PlayerValueCodec.decodeDownloadSelection(fetched, chosen);
        // Dart's list is video, gone, audio, and it selects 0, 1 and 2. In the fetched order
        // [audio, video], video is at 1 and audio at 0, and the caption no longer offered is
        // dropped, giving 1 then 0.
        assertArrayEquals(new int[] {1, 0}, selection.selection.trackIndices);
        assertEquals("Title", selection.displayTitle);

        Map<String, Object> error = (Map<String, Object>) PlayerValueCodec.encodeError(new VdoErrorInfo(1001, "no", -1));
        // An error is encoded as a map of its code, message and HTTP status code.
        assertEquals(map("errorCode", 1001, "errorMsg", "no", "httpStatusCode", -1), error);
    }
}
