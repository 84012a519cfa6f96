package ralronia.flutter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import offline.DownloadEntry;
import offline.DownloadOptions;
import offline.DownloadRequest;
import offline.DownloadSelection;
import v6.Track;
import v6.VdoErrorInfo;

/**
 * Writes the SDK's values as Flutter's standard values (maps, lists, strings and numbers) for the
 * Dart side, and reads back the download that Dart chose.
 */
public final class PlayerValueCodec {
    private PlayerValueCodec() {
    }

    /**
     * The options with the credentials that fetch them again: "otp" and "playbackInfo" for a video
     * opened by an otp, "token" for one opened by a token.
     */
    public static Object encodeDownloadOptions(DownloadOptions options) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", options.mediaId);
        try {
            // Having "playbackInfo" marks an otp; text that does not parse as JSON is sent as a
            // token.
            JSONObject authData = new JSONObject(options.authData);
            if (authData.has("playbackInfo")) {
                map.put("otp", options.authToken);
                map.put("playbackInfo", authData.getString("playbackInfo"));
            } else {
                map.put("token", options.authToken);
            }
        } catch (JSONException e) {
            map.put("token", options.authToken);
        }
        map.put("title", options.metadata.title);
        map.put("description", options.metadata.description);
        map.put("posterUrl", options.posterUrl);
        // Every value must be a type Flutter's standard codec writes: maps, lists, strings,
        // numbers, booleans or null.
        map.put("durationMs", options.durationMs);
        List<Object> tracks = new ArrayList<>();
        // A track's place in this list is the index Dart sends back in "selectedTracks".
        for (Track track : options.tracks) {
            Map<String, Object> encoded = new HashMap<>();
            encoded.put("id", track.id);
            encoded.put("type", track.type);
            encoded.put("key", track.key);
            encoded.put("groupId", track.groupId);
            encoded.put("bitrate", track.bitrate);
            encoded.put("language", track.language);
            encoded.put("label", track.label);
            encoded.put("width", track.width);
            encoded.put("height", track.height);
            tracks.add(encoded);
        }
        map.put("tracks", tracks);
        return map;
    }

    public static Object encodeError(VdoErrorInfo error) {
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", error.errorCode);
        map.put("errorMsg", error.errorMsg);
        map.put("httpStatusCode", error.httpStatusCode);
        return map;
    }

    public static Map<String, Object> encodeDownloadStatus(DownloadEntry entry) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("mediaId", entry.metadata.mediaId);
        metadata.put("title", entry.metadata.title);
        metadata.put("description", entry.metadata.description);
        Map<String, Object> map = new HashMap<>();
        map.put("metadata", metadata);
        map.put("localPath", entry.localPath);
        map.put("status", entry.status);
        map.put("reason", entry.reason);
        map.put("message", entry.message);
        map.put("startTimeMs", entry.startTimeMs);
        map.put("updateTimeMs", entry.updateTimeMs);
        map.put("totalSizeBytes", entry.totalSizeBytes);
        map.put("downloadedBytes", entry.downloadedBytes);
        map.put("percentage", entry.percentage);
        map.put("posterPath", entry.posterPath);
        return map;
    }

    /**
     * The download chosen in the arguments' "downloadSelections": the tracks at its
     * "selectedTracks" indices of the options that Dart was given, found again among the given
     * options' tracks by type, key and group. A chosen track that the options no longer offer is
     * left out.
     */
    public static DownloadSelection decodeDownloadSelection(DownloadOptions options, HashMap<String, Object> arguments) {
        // A missing map or list here throws NullPointerException and a different type
        // ClassCastException.
        Map<String, Object> selection = (Map<String, Object>) arguments.get("downloadSelections");
        List<Map<String, Object>> chosenFrom = (List<Map<String, Object>>) ((Map<String, Object>) selection.get("downloadOptions")).get("tracks");
        List<Integer> indices = new ArrayList<>();
        for (Object index : (List<Object>) selection.get("selectedTracks")) {
            // Dart's numbers may arrive as Integer or Long, hence Number; an index past the list
            // throws IndexOutOfBoundsException.
            Map<String, Object> chosen = chosenFrom.get(((Number) index).intValue());
            // Only type, key and group are set; the other fields are left empty.
            Track track = new Track(-1, ((Number) chosen.get("type")).intValue(), (String) chosen.get("key"),
                    (String) chosen.get("groupId"), 0, null, null, null, 0, 0);
            for (int i = 0; i < options.tracks.length; i++) {
                if (options.tracks[i].equals(track)) {
                    indices.add(i);
                    // The first match is taken; a track chosen twice is listed twice.
                    break;
                }
            }
        }
        int[] trackIndices = new int[indices.size()];
        for (int i = 0; i < trackIndices.length; i++) {
            trackIndices[i] = indices.get(i);
        }
        // The indices stay in the order Dart chose them.
        return new DownloadSelection.Builder(new DownloadRequest(options, trackIndices)).build();
    }
}
