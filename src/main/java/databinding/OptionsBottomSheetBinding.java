/*
 * Inflates options_bottom_sheet and keeps the RecyclerView that lists the sheet's options.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import res.R;

/**
 * The view binding of layout options_bottom_sheet: the list of an options sheet.
 */
public final class OptionsBottomSheetBinding {
    private final FrameLayout root;
    public final RecyclerView fragmentRecyclerMain;

    private OptionsBottomSheetBinding(FrameLayout root) {
        this.root = root;
        fragmentRecyclerMain = root.findViewById(R.id.fragment_recycler_main);
    }

    public FrameLayout getRoot() {
        return root;
    }

    public static OptionsBottomSheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params without being attached here, so inflate returns the
        // FrameLayout root itself and not the parent.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.options_bottom_sheet, parent, false);
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) parent.addView(root);
        return new OptionsBottomSheetBinding(root);
    }
}
