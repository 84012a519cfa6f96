/*
 * Stand-in for Google Cast, which no registry here serves: the activity of the expanded cast
 * controls, whose UI media controller the subclass binds its views to.
 */
package com.google.android.gms.cast.framework.media.widget;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

/**
 * Draws no controls of its own, unlike Cast's.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    private UIMediaController controller;

    public UIMediaController getUIMediaController() {
        if (controller == null) controller = new UIMediaController(this);
        return controller;
    }
}
