/*
 * Describes one caption file of a video as an immutable value, and converts it to and from JSON
 * through the shared converter. toJson writes the language under the key "lang", and fromJson
 * reads it back from the same key.
 */
package v6;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caption file of a video: where it is, its language, label, kind and position in the list.
 */
public class OfflineSource {
    /** Writes a caption as JSON and reads it back. */
    public static final Converter converter = new Converter();

    public static final class Converter {
        public JSONObject toJson(OfflineSource caption) throws JSONException {
            // JSONObject.put with a null value removes the key, so a caption with no language or
            // label is written without that key.
            return new JSONObject().put("url", caption.url).put("lang", caption.language).put("label", caption.label)
                    .put("kind", caption.kind).put("position", caption.position);
        }

        public OfflineSource fromJson(JSONObject json) {
            // Missing keys fall back as follows: url becomes an empty string, lang and label
            // become null, kind becomes "captions" and position becomes 0. A caption written with
            // a null label therefore reads back with a null label.
            return new OfflineSource(json.optString("url"), json.optString("lang", null), json.optString("label", null),
                    json.optString("kind", "captions"), json.optInt("position"));
        }
    }

    private final String url;
    private final String language;
    private final String label;
    private final String kind;
    private final int position;

    public OfflineSource(String url, String language, String label, String kind, int position) {
        this.url = url;
        this.language = language;
        this.label = label;
        this.kind = kind;
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }

    public String getKind() {
        return kind;
    }

    public int getPosition() {
        return position;
    }
}
