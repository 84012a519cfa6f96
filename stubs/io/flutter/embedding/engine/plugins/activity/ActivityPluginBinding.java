/*
 * Stand-in for the Flutter embedding, which no registry here serves: the activity that a plugin
 * is attached to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Only the activity; Flutter's binding also takes result and permission listeners.
     */
    Activity getActivity();
}
