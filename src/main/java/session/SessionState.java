package session;

import config.Options;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Holds a context together with a list of items, extras and options.
 */
public class SessionState {
    /**
     * The constructor stores all four references as given, with no null checks or copies.
     */
    private final Context context;
    private final List items;
    private final Bundle extras;
    private final Options settings;

    /**
     * The list is kept as passed, so later changes by the caller are visible here.
     */
    public SessionState(Context context, List items, Bundle extras,
            Options settings) {
        this.context = context;
        this.items = items;
        this.extras = extras;
        this.settings = settings;
    }
}
