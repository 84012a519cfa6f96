/*
 * Holds one caption's start and end in ms, its text and its file's language, all fixed at
 * construction. The copy constructor copies these four fields from another instance.
 */
package A6;

/**
 * One caption of a caption file: when it shows, its text and the file's language.
 */
public class CaptionTrackSelection {
    private final long startMs;
    private final long endMs;
    private final String text;
    private final String language;

    public CaptionTrackSelection(long startMs, long endMs, String text, String language) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
        this.language = language;
    }

    public CaptionTrackSelection(CaptionTrackSelection other) {
        this(other.startMs, other.endMs, other.text, other.language);
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }
}
