package v6;

/**
 * A track of a video: a quality, an audio language or a caption.
 */
public class Track {
}
