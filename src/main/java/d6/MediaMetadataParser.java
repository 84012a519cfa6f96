package d6;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.player.model.SeekOption;
import v6.OfflineSource;
import v6.PlaybackData;

/**
 * Reads a video's metadata JSON: title, description, delivery types and their URLs, license URL
 * and fallback servers, posters, captions, bitrate cap, retry codes and player settings.
 */
public class MediaMetadataParser {
    private final JSONObject json;

    public MediaMetadataParser(String metadata) throws JSONException {
        // A missing metadata fails with the same JSONException as malformed text, so callers catch
        // one type.
        if (metadata == null) throw new JSONException("no metadata");
        json = new JSONObject(metadata);
    }

    public String getTitle() {
        // An absent title gives null, not an empty string.
        return json.optString("title", null);
    }

    public String getDescription() {
        return json.optString("description", null);
    }

    /** The delivery types, the one to play first. */
    public String[] getTypes() throws JSONException {
        // A missing "types" array throws.
        return strings(json.getJSONArray("types"));
    }

    /** The manifest URL of a delivery type, or null when the metadata has none. */
    public String getUrl(String type) throws JSONException {
        // A missing "urls" object throws, but a type absent from it gives null.
        JSONObject urls = json.getJSONObject("urls");
        return urls.has(type) ? urls.getString(type) : null;
    }

    /** The token that a cast receiver presents for the license; the metadata of a video without one throws. */
    public String getLicenseToken() throws JSONException {
        return json.getString("licenseToken");
    }

    /** The license URL, which ends in "/wv". */
    public String getUrlFromMetadata() throws JSONException {
        return json.getString("licenseUrl");
    }

    /** The fallback license servers as a JSON array, or null. */
    public String getFallbackServers() {
        // Handed on as JSON text, not parsed.
        JSONArray servers = json.optJSONArray("fallbackServers");
        return servers == null ? null : servers.toString();
    }

    public String[] getPosterUrls() throws JSONException {
        JSONArray posters = json.optJSONArray("posters");
        // Absent posters give null rather than an empty array.
        return posters == null ? null : strings(posters);
    }

    /** The bitrate cap in kbps, 0 when there is none. */
    public int getBitrate() {
        return json.optInt("bitrate", 0);
    }

    /** The error codes after which playback is tried again at the L3 security level. */
    public ArrayList<Integer> getRetryErrorCodes() {
        ArrayList<Integer> codes = new ArrayList<>();
        JSONArray array = json.optJSONArray("retryErrorCodes");
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt gives 0 for an entry that is not a number, so such an entry becomes code 0.
            codes.add(array.optInt(i));
        }
        return codes;
    }

    /** Adds the caption files to the given list, in the order the metadata lists them. */
    public void loadCaptionTracks(List<OfflineSource> captionTracks) throws JSONException {
        JSONArray captions = json.optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            // A caption without a url throws and stops the load, leaving the ones before it added.
            // lang and label may be null, kind defaults to "captions", and i keeps the metadata
            // order.
            JSONObject caption = captions.getJSONObject(i);
            captionTracks.add(new OfflineSource(caption.getString("url"), caption.optString("lang", null),
                    caption.optString("label", null), caption.optString("kind", "captions"), i));
        }
    }

    /**
     * The playback's data from the metadata. The identity strings (otp and playbackInfo, or a URL
     * and token, and a source) name the playback they are read for.
     */
    public PlaybackData getPlaybackData(String... identity) {
        List<OfflineSource> captions = new ArrayList<>();
        List<PlaybackData.Poster> posters = new ArrayList<>();
        // One try covers both, so a caption that fails also drops all posters, while captions
        // added before it stay.
        try {
            loadCaptionTracks(captions);
            String[] urls = getPosterUrls();
            for (int i = 0; urls != null && i < urls.length; i++) posters.add(new PlaybackData.Poster(urls[i]));
        } catch (JSONException e) {
            // captions or posters that cannot be read are left out
        }
        List<SeekOption> chapters = new ArrayList<>();
        JSONArray chapterList = json.optJSONArray("chapters");
        for (int i = 0; chapterList != null && i < chapterList.length(); i++) {
            // Entries that are not objects are skipped; a missing label or time becomes an empty
            // string.
            JSONObject chapter = chapterList.optJSONObject(i);
            if (chapter != null) chapters.add(new SeekOption(chapter.optString("label"), chapter.optString("time")));
        }
        // optJSONObject gives null when "config" is absent or not an object; isAudio is false
        // unless the metadata sets it true.
        return new PlaybackData(new PlaybackConfigHolder(json.optJSONObject("config")), json.optBoolean("isAudio"),
                captions, posters).setSeekOptions(chapters);
    }

    private static String[] strings(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
