package p6;

/**
 * An annotation of a video: a text shown from a time in the video on.
 */
public class Sample {
    /**
     * Milliseconds from the video's start.
     */
    public final long timeMs;
    public final String text;

    public Sample(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }
}
