/*
 * Inflates option_item and keeps its icon and title views, optionally adding the root to a parent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.R;

/**
 * The view binding of layout option_item: one option of a sheet, its icon and title.
 */
public final class OptionItemBinding {
    private final LinearLayout root;
    public final ImageView icon;
    public final TextView textTitle;

    private OptionItemBinding(LinearLayout root) {
        this.root = root;
        icon = root.findViewById(R.id.icon);
        textTitle = root.findViewById(R.id.text_title);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static OptionItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated against the parent so that its layout params are made, but attach
        // is false. Attaching here would make inflate return the parent rather than this
        // LinearLayout. The root is added by hand instead.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.option_item, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws.
        if (attachToParent) parent.addView(root);
        return new OptionItemBinding(root);
    }
}
