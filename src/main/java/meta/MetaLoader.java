/*
 * Runs PlayerSession.get, with no token, on a shared pool and posts the result to the main thread.
 * Success is reported as code 200. An HTTP error carries its status and body; any other
 * IOException gives code 0 and a null body. cancel only stops delivery, and only for results not
 * yet delivered; the request itself keeps running.
 */
package meta;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import metadata.PlayerSession;

/**
 * GETs one metadata URL off the main thread and answers on the main thread, unless cancelled
 * first: the response's code and body, or the failure with the code and body there were.
 */
public class MetaLoader {
    public interface Callback {
        void onResponse(Object requestId, int responseCode, String data);

        void onFailure(Object requestId, int responseCode, String data, Throwable error);
    }

    /**
     * The pool is shared by every loader; it creates threads as needed and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is volatile because it is set by the caller and read by posted runnables. It is never
     * reset, so a cancelled loader delivers nothing again.
     */
    private volatile boolean cancelled;

    public void fetch(String url, Object requestId, Callback callback) {
        executor.execute(() -> {
            try {
                String data = new String(PlayerSession.get(url, null), StandardCharsets.UTF_8);
                mainHandler.post(() -> {
                    // get only returns for a 2xx status, so any success is reported as 200.
                    if (!cancelled) callback.onResponse(requestId, 200, data);
                });
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                // The HTTP exception is caught before IOException, which it extends, so the status
                // and body are kept.
                fail(callback, requestId, e.responseCode, new String(e.responseBody, StandardCharsets.UTF_8), e);
            } catch (IOException e) {
                // This is a network or other I/O failure with no response, hence code 0 and no
                // body.
                fail(callback, requestId, 0, null, e);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void fail(Callback callback, Object requestId, int code, String body, Throwable error) {
        mainHandler.post(() -> {
            if (!cancelled) callback.onFailure(requestId, code, body, error);
        });
    }
}
