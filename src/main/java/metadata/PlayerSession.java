/*
 * Fetches a URL with an optional token in the "otp" header on a shared pool and reports on the
 * main thread. Before each attempt onStart is posted. One attempt is retried after a non-HTTP
 * IOException; an HTTP error is not retried. Each fetch ends in exactly one onSuccess or
 * onFailure. inFlight is shared by this instance's fetches. onStart gets the count with this
 * request added, and the final callback gets the count after it is removed. get and readAll are
 * static, and MetaLoader uses get as well.
 */
package metadata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import y6.MediaSource;

/**
 * Fetches a video's metadata JSON off the main thread, trying once more after a network failure,
 * and reports on the main thread. An HTTP error arrives as media3's InvalidResponseCodeException.
 */
public class PlayerSession {
    /** The metadata API; a video's metadata is at its id. */
    public static final String META_URL = "https://dev.media-host.example/api/meta/";
    /**
     * One cached pool serves every session instance.
     */
    private static final ExecutorService FETCHER = Executors.newCachedThreadPool();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger inFlight = new AtomicInteger();

    public interface Callback {
        void onStart(Object source, int inFlightCount, String onlineState, boolean isFetchRetried);

        void onSuccess(Object token, int inFlightCount, String meta, long responseSize, String metaUrl, String languageCode);

        void onFailure(Object token, int inFlightCount, String errorMessage, Throwable throwable, String metaUrl,
                       String languageCode);
    }

    public PlayerSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /** GETs the URL, with the otp or other token of the video in the "otp" header. */
    public void fetch(String url, String token, MediaSource source, Callback callback) {
        // When the source or its language is null, an empty string is used; the value is only
        // passed back in callbacks.
        String languageCode = source != null && source.language != null ? source.language : "";
        // The counter is incremented on the caller's thread before the task runs. Two fetches
        // started back to back therefore report counts 1 and 2 in onStart.
        int count = inFlight.incrementAndGet();
        FETCHER.execute(() -> {
            // The loop runs at most two attempts, because every branch returns except the first
            // IOException.
            for (int attempt = 0; ; attempt++) {
                boolean retried = attempt > 0;
                // The network state is read on the worker thread before each attempt, so a retry
                // reports fresh state.
                String online = onlineState();
                // A retry posts onStart again with the same count and retried set to true.
                mainHandler.post(() -> callback.onStart(source, count, online, retried));
                try {
                    byte[] body = get(url, token);
                    String meta = new String(body, StandardCharsets.UTF_8);
                    // The counter is decremented inside the posted runnable, so the count reflects
                    // completions in main-thread order.
                    mainHandler.post(() -> callback.onSuccess(source, inFlight.decrementAndGet(), meta, body.length, url, languageCode));
                    return;
                } catch (HttpDataSource.InvalidResponseCodeException e) {
                    String message = new String(e.responseBody, StandardCharsets.UTF_8);
                    mainHandler.post(() -> callback.onFailure(source, inFlight.decrementAndGet(), message, e, url, languageCode));
                    return;
                } catch (IOException e) {
                    // The first network failure retries at once with no delay. The second reports
                    // failure with the exception's message, which may be null.
                    if (attempt == 0) continue;
                    mainHandler.post(() -> callback.onFailure(source, inFlight.decrementAndGet(), e.getMessage(), e, url, languageCode));
                    return;
                }
            }
        });
    }

    /** The player's code for a failed fetch: refused (4xx), server error (5xx), or unreachable. */
    public static int errorCode(Throwable failure) {
        // -1 marks any failure that carries no HTTP status, including a null failure.
        int status = failure instanceof HttpDataSource.InvalidResponseCodeException
                ? ((HttpDataSource.InvalidResponseCodeException) failure).responseCode : -1;
        // For example, 404 gives 5122, 503 gives 5123, and an IOException gives 5124. -1/100 is 0,
        // so -1 falls through to its own check. Any other status, such as 302, gives 5120.
        return status / 100 == 4 ? 5122 : status / 100 == 5 ? 5123 : status == -1 ? 5124 : 5120;
    }

    /** The body of a GET of the URL, with the token in the "otp" header; a status other than 2xx throws, with its body. */
    public static byte[] get(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null token sends no "otp" header at all.
        if (token != null) connection.setRequestProperty("otp", token);
        int code = connection.getResponseCode();
        // getErrorStream can return null when the error has no body, which then becomes an empty
        // array.
        InputStream stream = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = stream == null ? new byte[0] : readAll(stream);
        if (code / 100 != 2) {
            // The body is put in the exception so that callers can show or parse the server's
            // error message.
            throw new HttpDataSource.InvalidResponseCodeException(code, connection.getResponseMessage(), null,
                    connection.getHeaderFields(), new DataSpec(Uri.parse(url)), body);
        }
        return body;
    }

    /**
     * Reads in 8 KiB chunks until end of stream, then closes the stream.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        stream.close();
        return out.toByteArray();
    }

    @SuppressWarnings("deprecation")
    private String onlineState() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network == null ? "unknown" : network.isConnected() ? "online" : "offline";
    }
}
