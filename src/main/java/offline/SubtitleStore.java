package offline;

import android.util.Pair;

import androidx.media3.exoplayer.offline.DownloadRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import v6.OfflineSource;

/**
 * Reads the caption files that a download saved: its request's data lists them under "captions",
 * each with its local path and the caption as it was offered.
 */
public final class SubtitleStore {
    private SubtitleStore() {
    }

    public static List<Pair<String, OfflineSource>> loadSubtitleTracks(DownloadRequest request) {
        List<Pair<String, OfflineSource>> tracks = new ArrayList<>();
        // With no request or empty data there are no captions, and empty text is never parsed.
        if (request == null || request.data.length == 0) return tracks;
        try {
            JSONArray captions = new JSONObject(new String(request.data, StandardCharsets.UTF_8)).optJSONArray("captions");
            // A missing "captions" array gives an empty list.
            for (int i = 0; captions != null && i < captions.length(); i++) {
                JSONObject caption = captions.getJSONObject(i);
                // A caption missing either field ends the loop with JSONException; the captions
                // read before it are kept.
                tracks.add(Pair.create(caption.getString("caption_path"),
                        OfflineSource.converter.fromJson(caption.getJSONObject("caption_info"))));
            }
        } catch (JSONException e) {
            // data that is not a caption list names no captions
        }
        return tracks;
    }
}
