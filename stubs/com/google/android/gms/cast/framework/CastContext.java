/*
 * Stand-in for Google Cast, which no registry here serves: the process-wide entry to casting, one
 * per process, with the options that the app's manifest names and its session manager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

public class CastContext {
    static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /**
     * Makes the context on whatever thread calls; Google Cast requires the main thread here and
     * throws elsewhere.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext(loadOptions(context.getApplicationContext()));
        return instance;
    }

    /** The shared context, made on the executor unless it is there already. */
    public static synchronized Task<CastContext> getSharedInstance(Context context, Executor executor) {
        if (instance != null) return Tasks.forResult(instance);
        return Tasks.call(executor, () -> getSharedInstance(context));
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private static CastOptions loadOptions(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData != null ? info.metaData.getString(OPTIONS_PROVIDER) : null;
            if (name == null) throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER);
            OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to load the cast options", e);
        }
    }
}
