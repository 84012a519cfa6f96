package b6;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics record of one playback session: the events it logged, named data, the tracks it
 * played and where its resume position came from. Sent along with the session's status reports.
 */
public class DownloadOptions {
    private final JSONArray events = new JSONArray();
    private final JSONObject data = new JSONObject();
    private final JSONArray tracks = new JSONArray();

    public synchronized void logEvent(String name, String value) {
        try {
            // The time is the wall clock in milliseconds when the event is logged.
            events.put(new JSONObject().put("name", name).put("data", value).put("time", System.currentTimeMillis()));
        } catch (JSONException ignored) {
            // the name is never null here, so put cannot fail
        }
    }

    public synchronized void putData(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException ignored) {
            // a null key is the only failure, and callers pass constants
        }
    }

    public synchronized String getData(String key) {
        // An absent key gives null, not an empty string.
        return data.optString(key, null);
    }

    /**
     * Needs no lock of its own; putData takes it.
     */
    public void setResumeSource(String source) {
        putData("resumeSource", source);
    }

    public synchronized void addJsonTrack(String track) {
        tracks.put(track);
    }

    /** The record as one JSON object: events, data and tracks. */
    public synchronized JSONObject toJson() throws JSONException {
        // Each part is copied through its JSON text, so events logged later do not change the
        // object returned.
        return new JSONObject().put("events", new JSONArray(events.toString()))
                .put("data", new JSONObject(data.toString())).put("tracks", new JSONArray(tracks.toString()));
    }
}
