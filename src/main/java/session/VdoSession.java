/*
 * Holds one video's statistics session: its id, its analytics record, a sync flag and a bit for
 * each second of the video that has been played. Callers mark seconds as playback reaches them.
 * sendStatus takes a snapshot of the id, the flag, a status, the count of distinct seconds played
 * and the record as JSON under the session's lock, then queues the POST on a sender thread that
 * every session shares. buildStatus assembles a status object from the values a caller passes in.
 * Sessions are created only inside this package, by VdoSessionFactory.
 */
package session;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import b6.DownloadOptions;

/**
 * The statistics session of one video: its analytics record, the seconds played, and the status
 * reports that go to the report API.
 */
public class VdoSession {
    static final String STATUS_URL = "https://www.video-service.example/api/playback/status";
    /**
     * A single thread for all sessions, so reports are posted one at a time, in the order they
     * were queued.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    private final String id;
    private final DownloadOptions options;
    private final boolean sync;
    /**
     * Indexed by second of the video, so a second played twice counts once: marking 0, 1, 1 and 5
     * gives a count of 3.
     */
    private final BitSet playedSeconds = new BitSet();

    VdoSession(String id, DownloadOptions options, boolean sync) {
        this.id = id;
        this.options = options;
        this.sync = sync;
    }

    public DownloadOptions getOptions() {
        return options;
    }

    /** The selected video bitrate, 0 before a video track is selected. */
    public int getBitrate() {
        // The record keeps the bitrate as text, and this parses it on each call.
        String bitrate = options.getData("bitrate");
        return bitrate == null ? 0 : Integer.parseInt(bitrate);
    }

    /**
     * Shares the session lock with the snapshot in sendStatus; BitSet.set throws
     * IndexOutOfBoundsException for a negative second.
     */
    public synchronized void onSecondPlayed(int second) {
        playedSeconds.set(second);
    }

    /** Posts a status report, with the session's record, to the report API off the caller's thread. */
    public void sendStatus(String status) throws JSONException {
        final String body;
        synchronized (this) {
            // The status is parsed here, so text that is not a JSON object throws JSONException
            // and nothing is queued. The body is built into a string before it leaves the lock, so
            // the sender thread posts a fixed snapshot.
            body = new JSONObject().put("sessionId", id).put("sync", sync).put("status", new JSONObject(status))
                    .put("playedSeconds", playedSeconds.cardinality()).put("record", options.toJson()).toString();
        }
        SENDER.execute(() -> post(body));
    }

    private static void post(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(STATUS_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete; the status it returns is not
            // checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // A report that fails is dropped after this warning and is not sent again.
            Log.w("VdoSession", "status not sent: " + e);
        }
    }

    public static JSONObject buildStatus(int bitrate, int timePosition, int bufferLength, int connectionType,
                                         int timePlayed, int timeCovered, double playbackSpeed, boolean buffering,
                                         boolean loop, int windowId, int periodContent, boolean mediaEnded,
                                         boolean contentSkipped, boolean liveAdEnabled, String linearProperties,
                                         int videoBatchId, String locale) throws JSONException {
        // Each key matches its parameter's name, and the result is a JSONObject whose string form
        // can be passed to sendStatus.
        return new JSONObject().put("bitrate", bitrate).put("timePosition", timePosition)
                .put("bufferLength", bufferLength).put("connectionType", connectionType).put("timePlayed", timePlayed)
                .put("timeCovered", timeCovered).put("playbackSpeed", playbackSpeed).put("buffering", buffering)
                .put("loop", loop).put("windowId", windowId).put("periodContent", periodContent)
                .put("mediaEnded", mediaEnded).put("contentSkipped", contentSkipped).put("liveAdEnabled", liveAdEnabled)
                .put("linearProperties", linearProperties).put("videoBatchId", videoBatchId).put("locale", locale);
    }
}
