package offline.download2;

/**
 * An offline license as fetched for a download: its key set id, the annotation code and security
 * level that came with it, and the license's remaining license and playback durations in seconds.
 */
public class LicenseResult {
    private final byte[] keySetId;
    private final String annotationCode;
    private final String securityLevel;
    public final long licenseDurationSec;
    public final long playbackDurationSec;

    public LicenseResult(byte[] keySetId, String annotationCode, String securityLevel, long licenseDurationSec,
                         long playbackDurationSec) {
        // The array is kept as passed and getKeySetId returns that same array, so a change made
        // through either is seen by every holder.
        this.keySetId = keySetId;
        this.annotationCode = annotationCode;
        this.securityLevel = securityLevel;
        // Both durations are in seconds, as given by the caller.
        this.licenseDurationSec = licenseDurationSec;
        this.playbackDurationSec = playbackDurationSec;
    }

    public byte[] getKeySetId() {
        return keySetId;
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }
}
