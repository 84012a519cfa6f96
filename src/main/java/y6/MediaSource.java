/*
 * Holds everything needed to start one video, and is built either through Builder or through the
 * two static factories. An id-based source gets its playbackInfo from Base64-encoded JSON built
 * around the video id. The same fields travel through a Parcel, written and read in a fixed order.
 * Equality looks only at the fields that pick the video, so sources that differ only in range,
 * resume, quality or app data count as the same.
 */
package y6;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import media.MediaExtra;

import org.json.JSONObject;

/**
 * The init params of a video: what to play (a media id with its otp and playbackInfo, or a URL
 * with an optional license URL, or a local file), where to start and end, how to pick the
 * quality, and the app's own data. Passed between components as a Parcelable.
 */
public class MediaSource implements Parcelable {
    /**
     * Every field is final and set once, from the Builder or from a Parcel.
     */
    public final String mediaId;
    public final String otp;
    public final String playbackInfo;
    public final String url;
    public final String licenseUrl;
    public final String token;
    public final String encodedKey;
    public final String language;
    public final String mediaType;
    public final boolean isLocal;
    public final boolean offline;
    public final boolean requiresNetwork;
    public final boolean autoStart;
    public final boolean resumeEnabled;
    public final boolean rangeEnabled;
    public final boolean preferLowBitrate;
    public final boolean forceHighQuality;
    public final int bitrateKbps;
    public final long rangeStart;
    public final long rangeEnd;
    public final long defaultResumeMs;
    public final CustomMetadata customSource;
    /**
     * The map is stored as the Builder holds it and is not copied.
     */
    public final HashMap<String, String> customData;
    public final MediaExtra extra;

    /**
     * Takes the Builder's values as they stand; nothing is checked or defaulted at this point.
     */
    private MediaSource(Builder builder) {
        mediaId = builder.mediaId;
        otp = builder.otp;
        playbackInfo = builder.playbackInfo;
        url = builder.url;
        licenseUrl = builder.licenseUrl;
        token = builder.token;
        encodedKey = builder.encodedKey;
        language = builder.language;
        mediaType = builder.mediaType;
        isLocal = builder.isLocal;
        offline = builder.offline;
        requiresNetwork = builder.requiresNetwork;
        autoStart = builder.autoStart;
        resumeEnabled = builder.resumeEnabled;
        rangeEnabled = builder.rangeEnabled;
        preferLowBitrate = builder.preferLowBitrate;
        forceHighQuality = builder.forceHighQuality;
        bitrateKbps = builder.bitrateKbps;
        rangeStart = builder.rangeStart;
        rangeEnd = builder.rangeEnd;
        defaultResumeMs = builder.defaultResumeMs;
        customSource = builder.customSource;
        customData = builder.customData;
        extra = builder.extra;
    }

    /**
     * Must read in exactly the order that writeToParcel writes, because a Parcel holds no field
     * names; one read out of place shifts every later value.
     */
    @SuppressWarnings("unchecked")
    protected MediaSource(Parcel in) {
        mediaId = in.readString();
        otp = in.readString();
        playbackInfo = in.readString();
        url = in.readString();
        licenseUrl = in.readString();
        token = in.readString();
        encodedKey = in.readString();
        language = in.readString();
        mediaType = in.readString();
        // Each boolean travels as a byte, and any nonzero byte reads back as true.
        isLocal = in.readByte() != 0;
        offline = in.readByte() != 0;
        requiresNetwork = in.readByte() != 0;
        autoStart = in.readByte() != 0;
        resumeEnabled = in.readByte() != 0;
        rangeEnabled = in.readByte() != 0;
        preferLowBitrate = in.readByte() != 0;
        forceHighQuality = in.readByte() != 0;
        bitrateKbps = in.readInt();
        rangeStart = in.readLong();
        rangeEnd = in.readLong();
        defaultResumeMs = in.readLong();
        customSource = in.readParcelable(CustomMetadata.class.getClassLoader());
        // readSerializable returns a Serializable, and the cast to a String map is what needs the
        // unchecked suppression.
        customData = (HashMap<String, String>) in.readSerializable();
        extra = in.readParcelable(MediaExtra.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order means changing the Parcel constructor in the same way.
        dest.writeString(mediaId);
        dest.writeString(otp);
        dest.writeString(playbackInfo);
        dest.writeString(url);
        dest.writeString(licenseUrl);
        dest.writeString(token);
        dest.writeString(encodedKey);
        dest.writeString(language);
        dest.writeString(mediaType);
        // Booleans are written as 1 or 0 bytes, and the constructor reads them back with a nonzero
        // test.
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeByte((byte) (offline ? 1 : 0));
        dest.writeByte((byte) (requiresNetwork ? 1 : 0));
        dest.writeByte((byte) (autoStart ? 1 : 0));
        dest.writeByte((byte) (resumeEnabled ? 1 : 0));
        dest.writeByte((byte) (rangeEnabled ? 1 : 0));
        dest.writeByte((byte) (preferLowBitrate ? 1 : 0));
        dest.writeByte((byte) (forceHighQuality ? 1 : 0));
        dest.writeInt(bitrateKbps);
        dest.writeLong(rangeStart);
        dest.writeLong(rangeEnd);
        dest.writeLong(defaultResumeMs);
        dest.writeParcelable(customSource, flags);
        // The map goes through Java serialization, so its keys and values must stay serializable.
        dest.writeSerializable(customData);
        dest.writeParcelable(extra, flags);
    }

    /** A video opened by its otp and its id, which becomes the playbackInfo. */
    public static MediaSource fromVideoId(String otp, String videoId) {
        // JSONObject.quote escapes the id and wraps it in quotes, so an id abc becomes
        // {"videoId":"abc"}. That text is then UTF-8 encoded and Base64 encoded, and NO_WRAP keeps
        // line breaks out of the result.
        String playbackInfo = Base64.encodeToString(("{\"videoId\":" + JSONObject.quote(videoId) + "}")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return fromPlaybackInfo(otp, playbackInfo);
    }

    /** A video opened by its otp and its playbackInfo. */
    public static MediaSource fromPlaybackInfo(String otp, String playbackInfo) {
        // All other fields keep the Builder's defaults, so autoStart is true, rangeStart is -1 and
        // customData is an empty map.
        return new Builder().otp(otp).playbackInfo(playbackInfo).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaSource> CREATOR = new Creator<MediaSource>() {
        @Override
        public MediaSource createFromParcel(Parcel in) {
            return new MediaSource(in);
        }

        @Override
        public MediaSource[] newArray(int size) {
            return new MediaSource[size];
        }
    };

    /** Two init params are equal when they name the same video in the same way. */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaSource)) return false;
        MediaSource source = (MediaSource) other;
        // Range, resume, license, token, quality choices and app data all stay out of the
        // comparison, so two sources differing only in those are equal.
        return offline == source.offline && Objects.equals(mediaId, source.mediaId) && Objects.equals(otp, source.otp)
                && Objects.equals(playbackInfo, source.playbackInfo) && Objects.equals(url, source.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal sources always hash alike.
        return Objects.hash(mediaId, otp, playbackInfo, url, offline);
    }

    public static class Builder {
        private String mediaId;
        private String otp;
        private String playbackInfo;
        private String url;
        private String licenseUrl;
        private String token;
        private String encodedKey;
        private String language;
        private String mediaType;
        private boolean isLocal;
        private boolean offline;
        private boolean requiresNetwork;
        /**
         * Playback starts by itself unless a caller turns this off.
         */
        private boolean autoStart = true;
        private boolean resumeEnabled;
        private boolean rangeEnabled;
        private boolean preferLowBitrate;
        private boolean forceHighQuality;
        private int bitrateKbps;
        /**
         * rangeStart starts at -1 while rangeEnd starts at 0.
         */
        private long rangeStart = -1;
        private long rangeEnd;
        /**
         * defaultResumeMs likewise starts at -1.
         */
        private long defaultResumeMs = -1;
        private CustomMetadata customSource;
        /**
         * Starts as an empty map, so customData is non-null unless a caller passes null.
         */
        private HashMap<String, String> customData = new HashMap<>();
        private MediaExtra extra;

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder otp(String otp) {
            this.otp = otp;
            return this;
        }

        public Builder playbackInfo(String playbackInfo) {
            this.playbackInfo = playbackInfo;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder licenseUrl(String licenseUrl) {
            this.licenseUrl = licenseUrl;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder encodedKey(String encodedKey) {
            this.encodedKey = encodedKey;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder mediaType(String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder isLocal(boolean isLocal) {
            this.isLocal = isLocal;
            return this;
        }

        public Builder offline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public Builder requiresNetwork(boolean requiresNetwork) {
            this.requiresNetwork = requiresNetwork;
            return this;
        }

        public Builder autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder resumeEnabled(boolean resumeEnabled) {
            this.resumeEnabled = resumeEnabled;
            return this;
        }

        public Builder rangeEnabled(boolean rangeEnabled) {
            this.rangeEnabled = rangeEnabled;
            return this;
        }

        public Builder preferLowBitrate(boolean preferLowBitrate) {
            this.preferLowBitrate = preferLowBitrate;
            return this;
        }

        public Builder forceHighQuality(boolean forceHighQuality) {
            this.forceHighQuality = forceHighQuality;
            return this;
        }

        public Builder bitrateKbps(int bitrateKbps) {
            this.bitrateKbps = bitrateKbps;
            return this;
        }

        public Builder rangeStart(long rangeStart) {
            this.rangeStart = rangeStart;
            return this;
        }

        public Builder rangeEnd(long rangeEnd) {
            this.rangeEnd = rangeEnd;
            return this;
        }

        public Builder defaultResumeMs(long defaultResumeMs) {
            this.defaultResumeMs = defaultResumeMs;
            return this;
        }

        public Builder customSource(CustomMetadata customSource) {
            this.customSource = customSource;
            return this;
        }

        public Builder customData(HashMap<String, String> customData) {
            this.customData = customData;
            return this;
        }

        public Builder extra(MediaExtra extra) {
            this.extra = extra;
            return this;
        }

        /**
         * No check is made that a media id, playbackInfo, url or local file was given; any
         * combination of values builds.
         */
        public MediaSource build() {
            return new MediaSource(this);
        }
    }
}
