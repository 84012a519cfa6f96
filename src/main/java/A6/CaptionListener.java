package A6;

import java.util.List;

/**
 * Hears the result of a caption lookup: the matching captions, or why there are none.
 */
public interface CaptionListener {
    /**
     * On a successful lookup the captions arrive here; errors go to onError instead.
     */
    void onLoaded(List captions);

    void onError(CaptionError error);

    enum CaptionError {
        CAPTION_NOT_SELECTED,
        NETWORK_ERROR,
        INVALID_FILE_URL,
        UNABLE_TO_PARSE_CAPTION_FILE
    }
}
