package app.drm;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import y6.MediaSource;

/**
 * The view a player draws into: a black frame holding the video surface, and messages laid over it.
 */
public class VideoContainer extends FrameLayout {
    public final SurfaceView contentView;

    public VideoContainer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        contentView = new SurfaceView(context);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Removes everything laid over the video. */
    public void reset() {
        // Walks backwards so a removal does not shift the indexes still to visit; only the video
        // surface stays.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != contentView) removeViewAt(i);
        }
    }

    /** Shows the surface for a newly loaded video. */
    public void onMediaLoad(MediaSource mediaSource) {
        // The media source is not read; loading only makes the surface visible.
        contentView.setVisibility(VISIBLE);
    }
}
