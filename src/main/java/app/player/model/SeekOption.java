package app.player.model;

/**
 * A chapter of a video: its label and where it starts, as text.
 */
public class SeekOption {
    public final String label;
    /**
     * The start time stays as the metadata's text and is never parsed here.
     */
    public final String time;

    public SeekOption(String label, String time) {
        this.label = label;
        this.time = time;
    }
}
