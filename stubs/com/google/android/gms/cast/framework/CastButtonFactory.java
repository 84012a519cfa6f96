/*
 * Stand-in for Google Cast, which no registry here serves: the cast button in a menu. Finding
 * devices needs a media router and a network of receivers, which this machine has not, so the
 * button is the menu's item as it is.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
