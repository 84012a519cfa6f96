package meta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GETs one metadata URL off the main thread and answers on the main thread, unless cancelled
 * first: the response's code and body, or the failure with the code and body there were.
 */
public class MetaLoader {
    public interface Callback {
        void onResponse(Object requestId, int responseCode, String data);

        void onFailure(Object requestId, int responseCode, String data, Throwable error);
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void fetch(String url, Object requestId, Callback callback) {
        executor.execute(() -> {
            int code = 0;
            String body = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in != null ? read(in) : "";
                connection.disconnect();
                if (code == 200) {
                    String data = body;
                    int status = code;
                    mainHandler.post(() -> {
                        if (!cancelled) callback.onResponse(requestId, status, data);
                    });
                    return;
                }
                fail(callback, requestId, code, body, new IOException("HTTP " + code));
            } catch (IOException e) {
                fail(callback, requestId, code, body, e);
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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
