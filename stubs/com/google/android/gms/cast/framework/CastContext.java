package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for Google Cast's CastContext, which no registry here serves: the process-wide entry
 * to casting, one per process.
 */
public class CastContext {
    private static CastContext instance;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }
}
