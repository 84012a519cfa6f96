package meta;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import n6.DiagUtils;
import v6.PlaybackInfo;
import y6.MediaSource;

/**
 * Encodes a video's init params for the cast meta API and the cast receiver's license URL, and
 * reads the video's information from its metadata.
 */
public final class ParamCodec {
    static final String CAST_LICENSE_URL = "https://license.media-host.example/api/license/cast";

    private ParamCodec() {
    }

    /** The playbackInfo, checked to name a video, as a URL path segment. */
    public static String encodeForUrl(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        // Called only so that it throws if playbackInfo does not decode to a video. Its result is
        // not used.
        DiagUtils.decodeKey(playbackInfo);
        // URLEncoder uses form encoding, so a space becomes "+".
        return URLEncoder.encode(playbackInfo, "UTF-8");
    }

    /** What the receiver's license requests carry of the video: its otp and playbackInfo. */
    public static String[] getClientInitParams(MediaSource params) {
        // The order matters: buildLicenseUrl reads the otp at index 0 and the playbackInfo at
        // index 1.
        return new String[] {params.otp, params.playbackInfo};
    }

    /** The license URL of a cast receiver: the license token and the video's init params. */
    public static String buildLicenseUrl(String token, String[] clientInitParams) throws UnsupportedEncodingException {
        // Each value is encoded on its own, so an "&" or "=" inside a value cannot split the
        // query.
        return CAST_LICENSE_URL + "?token=" + URLEncoder.encode(token, "UTF-8")
                + "&otp=" + URLEncoder.encode(String.valueOf(clientInitParams[0]), "UTF-8")
                + "&playbackInfo=" + URLEncoder.encode(String.valueOf(clientInitParams[1]), "UTF-8");
    }

    /** The video's id, title, description and duration, as the cast player reports them. */
    public static PlaybackInfo parseMeta(String metaData, MediaSource params) throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject(metaData);
        // The duration comes in seconds and is turned into milliseconds, so 125 gives 125000. A
        // missing duration gives 0, and a missing title or description gives null.
        return new PlaybackInfo(1, DiagUtils.decodeKey(params.playbackInfo), json.optString("title", null),
                json.optString("description", null), (int) (json.optLong("duration") * 1000));
    }
}
