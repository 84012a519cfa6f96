/*
 * Inflates activity_cast without a parent and looks up each cast control by id once, in the
 * constructor. The views are kept in public fields for the caller to fill in and wire up. The
 * inflated root must be a LinearLayout or the cast in inflate throws ClassCastException. An id
 * that the layout lacks leaves its field null, because findViewById returns null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import res.R;

/**
 * The view binding of layout activity_cast: the expanded cast controls.
 */
public final class ActivityCastBinding {
    private final LinearLayout root;
    public final ImageView albumArt;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView deviceNameText;
    public final TextView positionText;
    public final SeekBar seekBar;
    public final TextView durationText;
    public final View rewindButton;
    public final ImageView captionToggle;
    public final View forwardButton;
    public final View captionsButton;
    public final View captionSearchButton;
    public final View seekOptionsButton;
    public final View volumeButton;
    public final TextView speedText;

    /**
     * This constructor is private, so a binding is only made through inflate, after the layout
     * exists.
     */
    private ActivityCastBinding(LinearLayout root) {
        this.root = root;
        albumArt = root.findViewById(R.id.album_art);
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        deviceNameText = root.findViewById(R.id.device_name_text);
        positionText = root.findViewById(R.id.position_text);
        seekBar = root.findViewById(R.id.seek_bar);
        durationText = root.findViewById(R.id.duration_text);
        rewindButton = root.findViewById(R.id.rewind_button);
        captionToggle = root.findViewById(R.id.caption_toggle);
        forwardButton = root.findViewById(R.id.forward_button);
        captionsButton = root.findViewById(R.id.captions_button);
        captionSearchButton = root.findViewById(R.id.caption_search_button);
        seekOptionsButton = root.findViewById(R.id.seek_options_button);
        volumeButton = root.findViewById(R.id.volume_button);
        speedText = root.findViewById(R.id.speed_text);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static ActivityCastBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes get no parent to apply to. The caller
        // must attach getRoot() itself, for example as the activity's content view.
        return new ActivityCastBinding((LinearLayout) inflater.inflate(R.layout.activity_cast, null, false));
    }
}
