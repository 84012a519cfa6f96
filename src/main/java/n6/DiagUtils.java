package n6;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import analytics.AnalyticsHeaders;
import app.vdo.util.PlayerUtils;
import license.LicenseRequestBody;
import media.DrmInfo;
import p6.Sample;
import v6.OfflineSource;
import v6.Track;
import y6.MediaSource;

/**
 * The SDK's shared helpers: logging, init-param decoding, track keys and small checks.
 */
public final class DiagUtils {
    private DiagUtils() {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** A signed token: three dot-separated parts. */
    public static boolean isValidToken(String token) {
        // The -1 limit keeps trailing empty parts, so "a.b." still has three parts; only the count
        // is checked, never what the parts hold.
        return token != null && token.split("\\.", -1).length == 3;
    }

    /** An otp, which is not a signed token. */
    public static boolean isOtpToken(String token) {
        // A null token is not a valid token, so it counts as an otp here.
        return !isValidToken(token);
    }

    /** A device with developer options off counts as trusted. */
    public static boolean isTrustedDevice(Context context) {
        // A setting that is absent reads as 0, so it counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 0;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Throws when the app is built without media3's ExoPlayer. */
    public static void requireExoPlayer() {
        try {
            Class.forName("androidx.media3.exoplayer.ExoPlayer");
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that callers need not handle ClassNotFoundException.
            throw new IllegalStateException("ExoPlayer not found", e);
        }
    }

    /** A video needs its metadata fetched unless the player is already playing it. */
    public static boolean shouldDownload(Player player, MediaSource mediaSource) {
        MediaItem current = player.getCurrentMediaItem();
        // An idle player counts as not playing even with an item set, so its metadata is fetched
        // again.
        if (current == null || player.getPlaybackState() == Player.STATE_IDLE) return true;
        Bundle extras = current.mediaMetadata.extras;
        String playing = extras == null ? null : extras.getString("mediaId");
        // The playing item is matched by the "mediaId" in its metadata extras; an item without one
        // always needs a fetch.
        return playing == null || !playing.equals(mediaSource.mediaId);
    }

    /**
     * The token of a license request: its arguments as Base64 JSON, which the license server
     * reads back.
     */
    public static String buildToken(String appId, String otp, String playbackInfo, String videoId, String href,
                                    LicenseRequestBody body, byte[] payload, AnalyticsHeaders status) throws JSONException {
        // JSONObject.put with a null value removes the key, so a null status, or any null
        // argument, leaves that key out.
        JSONObject token = new JSONObject().put("appId", appId).put("otp", otp).put("playbackInfo", playbackInfo)
                .put("videoId", videoId).put("href", href)
                .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("status", status != null ? status.getEncodedStatus() : null);
        if (body != null) token.put("body", body.toJson());
        // NO_WRAP keeps the token on one line with no line breaks.
        return Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The license URL on a fallback server: the fallback's scheme and host, the URL's path. */
    public static String joinUrl(String url, String fallback) {
        // A bare host gets https first; without a scheme, Uri.parse finds no authority to take.
        Uri fallbackUri = Uri.parse(fallback.contains("://") ? fallback : "https://" + fallback);
        Uri uri = Uri.parse(url);
        return uri.buildUpon().scheme(fallbackUri.getScheme()).encodedAuthority(fallbackUri.getEncodedAuthority()).build().toString();
    }

    /** The fallback license servers from their JSON array. */
    public static ArrayList<String> parseFallbackUrls(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        return urls;
    }

    /** The license answer's "metaData", which is Base64 text. */
    public static String decodeMetaData(String metaData) {
        // DEFAULT accepts line breaks in the text; invalid Base64 throws IllegalArgumentException.
        return new String(Base64.decode(metaData, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Throws when the stored license cannot be restored at the given Widevine security level. */
    public static void checkSecurityLevel(HttpDataSource.Factory dataSourceFactory, byte[] keySetId,
                                          PlayerUtils.SecurityLevel level) throws DrmSession.DrmSessionException {
        DefaultDrmSessionManager sessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, uuid -> {
                    try {
                        ExoMediaDrm drm = FrameworkMediaDrm.newInstance(uuid);
                        // Restoring then runs at L3 instead of the device's default level.
                        if (level == PlayerUtils.SecurityLevel.L3) drm.setPropertyString("securityLevel", "L3");
                        return drm;
                    } catch (UnsupportedDrmException e) {
                        // A device without Widevine gets a dummy DRM, so the failure comes from
                        // the restore below rather than from the provider.
                        return new DummyExoMediaDrm();
                    }
                })
                .build(new HttpMediaDrmCallback(null, dataSourceFactory));
        OfflineLicenseHelper helper = new OfflineLicenseHelper(sessionManager, new DrmSessionEventListener.EventDispatcher());
        try {
            // Only whether this throws matters; the remaining durations are dropped.
            helper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            // Released in finally so the session manager is freed also when the restore throws.
            helper.release();
        }
    }

    /** The DRM side of a media item, or null when it plays without DRM. */
    public static DrmInfo getDrmInfo(MediaItem item) {
        if (item.localConfiguration == null || item.localConfiguration.drmConfiguration == null) return null;
        Map<String, String> headers = item.localConfiguration.drmConfiguration.licenseRequestHeaders;
        // An "offlinePlayback" header marks offline play whatever its value; a missing "videoId"
        // header gives a null id.
        return new DrmInfo(headers.containsKey("offlinePlayback"), headers.get("videoId"));
    }

    /** The video quality for a status report: adaptive or fixed, the bitrates, the one playing. */
    public static String describeVideoQuality(boolean adaptive, Set bitrates, Format format) {
        // The TreeSet sorts the bitrates so a set always prints the same way; its elements must be
        // mutually comparable. Example: adaptive, {800000, 400000}, playing 400000 gives
        // "adaptive;[400000, 800000];400000".
        return (adaptive ? "adaptive" : "fixed") + ";" + (bitrates == null ? "[]" : new TreeSet<Object>(bitrates))
                + ";" + (format == null ? 0 : format.bitrate);
    }

    /** The language of the selected audio track, or "". */
    public static String getLocale(Tracks tracks) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                // The first selected audio track that has a language wins; a selected track
                // without one is passed over.
                if (group.isTrackSelected(i) && group.getTrackFormat(i).language != null) return group.getTrackFormat(i).language;
            }
        }
        return "";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** True when the metadata asks for the L3 security level. */
    public static boolean isValid(String metadata) {
        try {
            // optString gives "" for a missing key, so metadata without a level reads as false, as
            // does text that is not JSON.
            return "L3".equals(new JSONObject(metadata).optString("securityLevel"));
        } catch (JSONException e) {
            return false;
        }
    }

    public static String buildAgent(Context context, String name) {
        return Util.getUserAgent(context, name);
    }

    public static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return "READY";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                // An unknown state keeps its number in the log, as in "UNKNOWN(7)".
                return "UNKNOWN(" + state + ")";
        }
    }

    /** The video id that a Base64 playbackInfo JSON names. */
    public static String decodeKey(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        String json = new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8");
        // Throws JSONException when "videoId" is missing.
        return new JSONObject(json).getString("videoId");
    }

    /** Annotations from a JSON array of {"time": seconds, "text": ...}. */
    public static Sample[] parseSamples(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        Sample[] samples = new Sample[array.length()];
        for (int i = 0; i < samples.length; i++) {
            JSONObject sample = array.getJSONObject(i);
            // Seconds become milliseconds, truncated: 12.3456 gives 12345.
            samples[i] = new Sample((long) (sample.getDouble("time") * 1000), sample.getString("text"));
        }
        return samples;
    }

    /** A track whose key is "group:track", the indexes applyTrackSelection parses back. */
    public static Track createTrack(int groupIndex, String groupId, int trackIndex, int type, Format format) {
        // The id packs both indexes as group * 1000 + track, which is unique only while a group
        // has fewer than 1000 tracks. Example: group 2, track 5 gives id 2005 and key "2:5".
        return new Track(groupIndex * 1000 + trackIndex, type, groupIndex + ":" + trackIndex, groupId, format.bitrate,
                format.language, format.label, format.codecs, format.width, format.height);
    }

    public static int parseGroupIndex(String key) {
        return parseKeyPart(key, 0);
    }

    public static int parseTrackIndex(String key) {
        return parseKeyPart(key, 1);
    }

    private static int parseKeyPart(String key, int part) {
        // A null key, a key without exactly one colon, or a part that is not an integer gives -1.
        // Example: "2:5" gives 2 and 5; "2" and "2:x" give -1.
        String[] parts = key == null ? new String[0] : key.split(":");
        try {
            return parts.length == 2 ? Integer.parseInt(parts[part]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A position is worth saving once playback is past its start and before the end. */
    public static boolean isResumeDue(long positionMs, long durationMs) {
        // A duration of 0 or less is treated as unknown, so any positive position is due. Example:
        // 5000 of 60000 is due; 60000 of 60000 is not.
        return positionMs > 0 && (durationMs <= 0 || positionMs < durationMs);
    }

    /** The caption in the device's language, or null. */
    public static OfflineSource findOfflineSource(Context context, List<OfflineSource> captions) {
        String language = Locale.getDefault().getLanguage();
        for (OfflineSource caption : captions) {
            // The first caption whose language starts with the device's language code wins, so
            // "en" matches "en-US".
            if (caption.getLanguage() != null && caption.getLanguage().startsWith(language)) return caption;
        }
        return null;
    }

    public static boolean matchesLanguage(String language, List<OfflineSource> captions) {
        if (language == null) return false;
        for (OfflineSource caption : captions) {
            // Unlike findOfflineSource, this needs an exact, case-sensitive match.
            if (language.equals(caption.getLanguage())) return true;
        }
        return false;
    }
}
