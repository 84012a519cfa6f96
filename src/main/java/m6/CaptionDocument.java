package m6;

import java.util.Collections;
import java.util.List;

import A6.CaptionTrackSelection;

/**
 * A parsed caption file: its captions in file order.
 */
public class CaptionDocument {
    private final List<CaptionTrackSelection> captions;

    public CaptionDocument(List<CaptionTrackSelection> captions) {
        // This is a read-only view, not a copy, so later changes to the given list show through. A
        // null list throws.
        this.captions = Collections.unmodifiableList(captions);
    }

    public List<CaptionTrackSelection> getCaptions() {
        return captions;
    }
}
