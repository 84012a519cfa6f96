package serial;

import androidx.media3.exoplayer.offline.Download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a download as JSON text: its id, state and how much of it is on the device.
 */
public final class DataSourceSerializer {
    private DataSourceSerializer() {
    }

    public static String serialize(Download download) throws JSONException {
        // "state" is media3's Download state number and "bytes" the bytes on the device so far.
        return new JSONObject().put("id", download.request.id).put("state", download.state)
                .put("bytes", download.getBytesDownloaded()).toString();
    }
}
